/*
 * Contract for a writer. It is built by reflection through a no-argument constructor, then init
 * and printConfig run, and startServices runs before the handler thread starts. Each container
 * gets beginOfSample, saveSample, saveRecord for each record, and always endOfSample; stopServices
 * and close come at stop.
 */
package sek.ase.auditor.wqs.consumers;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueStatistics;

/**
 * A writer that WriterQueueHandler hands every queued container to: beginOfSample, saveSample,
 * saveRecord for each record, then endOfSample.
 */
public interface IWriterConsumer
{
	void init(Configuration conf) throws Exception;
	void close();

	Configuration getConfig();
	String getConfigStr();
	void printConfig();
	String getName();

	void beginOfSample(WriterQueueContainer cont);
	void saveSample(WriterQueueContainer cont);
	void saveRecord(AuditRecord ar);
	void endOfSample(WriterQueueContainer cont, boolean caughtErrors);

	void startServices() throws Exception;
	void stopServices(int maxWaitTimeInMs);

	void queueSizeWarning(int queueSize, int thresholdSize);
	WriterQueueStatistics getStatistics();
	void resetStatistics();
}
