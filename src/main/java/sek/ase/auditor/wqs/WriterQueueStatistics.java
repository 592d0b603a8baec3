/*
 * Makes each writer's statistics supply the toString that the handler logs.
 */
package sek.ase.auditor.wqs;

/**
 * The base of the writers' statistics. WriterQueueHandler logs their toString() each statistics
 * period.
 */
public abstract class WriterQueueStatistics
{
	@Override
	public abstract String toString();
}
