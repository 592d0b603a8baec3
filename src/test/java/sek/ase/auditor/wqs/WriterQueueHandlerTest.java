/*
 * Checks that WriterQueueHandler gives every queued container to every configured writer, in the
 * configured order. Each writer gets beginOfSample, one saveRecord per record and endOfSample,
 * with a flag set when a writer threw; each writer gets stopServices at stop. The handler creates
 * the writers from their class names, so the writers log their calls into static lists. The test
 * reads those lists after polling for the asynchronous delivery.
 */
package sek.ase.auditor.wqs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.JsonGenerator;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.consumers.IWriterConsumer;

class WriterQueueHandlerTest
{
	/**
	 * These lists are static because the handler creates the writer instances itself. They are
	 * copy-on-write because the writers append on the handler's side while the test thread reads
	 * them.
	 */
	static List<String> _calls = new CopyOnWriteArrayList<>();
	static List<String> _statistics = new CopyOnWriteArrayList<>();

	@Test
	void handsEveryRecordToEveryWriterInOrderAndGoesOnWhenOneThrows()
	throws Exception
	{
		Configuration conf = new Configuration();
		conf.setProperty(WriterQueueHandler.PROPKEY_writerClasses, ThrowingWriter.class.getName() + ", " + RecordingWriter.class.getName());
		conf.setProperty(WriterQueueHandler.PROPKEY_statisticsMessagePeriodSeconds, "0");
		WriterQueueHandler handler = WriterQueueHandler.getInstance();
		handler.init(conf);
		handler.start();

		handler.add(container("a", "b"));
		handler.add(container("c"));
		// Polls every 50 ms, at most 100 times (5 s), until at least 10 calls have been logged,
		// then stops the handler.
		for (int i = 0; i < 100 && _calls.size() < 10; i++)
			Thread.sleep(50);
		handler.stop();

		// ThrowingWriter logs no records because its saveRecord throws, and it gets end:true. The
		// RecordingWriter after it still gets every record and end:false. Both writers finish one
		// container before the next begins, and stop goes to each writer in order.
		assertEquals(List.of(
				"ThrowingWriter:begin", "ThrowingWriter:end:true",
				"RecordingWriter:begin", "RecordingWriter:a", "RecordingWriter:b", "RecordingWriter:end:false",
				"ThrowingWriter:begin", "ThrowingWriter:end:true",
				"RecordingWriter:begin", "RecordingWriter:c", "RecordingWriter:end:false",
				"ThrowingWriter:stop", "RecordingWriter:stop"),
				_calls);
		// Only the first four entries are compared, since further statistics rounds may follow;
		// each writer's statistics are read and then reset, writer by writer.
		assertEquals(List.of("ThrowingWriter:get", "ThrowingWriter:reset", "RecordingWriter:get", "RecordingWriter:reset"), _statistics.subList(0, 4));
	}

	private static WriterQueueContainer container(String... texts)
	{
		// Each record is an anonymous AuditRecord whose toString gives its text, which the
		// RecordingWriter logs as "name:text".
		WriterQueueContainer container = new WriterQueueContainer(new WriterQueueContainer.HeaderInfo(new Timestamp(0), "ASE", "host"));
		for (String text : texts)
		{
			container.add(new AuditRecord()
			{
				@Override public boolean isEmpty() { return false; }
				@Override protected void createJsonForRecord(JsonGenerator gen) {}
				@Override public String toString() { return text; }
			});
		}
		return container;
	}

	public static class RecordingWriter implements IWriterConsumer
	{
		@Override public void init(Configuration conf) {}
		@Override public void close() {}
		@Override public Configuration getConfig() { return null; }
		@Override public String getConfigStr() { return ""; }
		@Override public void printConfig() {}
		@Override public String getName() { return getClass().getSimpleName(); }
		@Override public void beginOfSample(WriterQueueContainer cont) { _calls.add(getName() + ":begin"); }
		@Override public void saveSample(WriterQueueContainer cont) {}
		@Override public void saveRecord(AuditRecord ar) { _calls.add(getName() + ":" + ar); }
		@Override public void endOfSample(WriterQueueContainer cont, boolean caughtErrors) { _calls.add(getName() + ":end:" + caughtErrors); }
		@Override public void startServices() {}
		@Override public void stopServices(int maxWaitTimeInMs) { _calls.add(getName() + ":stop"); }
		@Override public void queueSizeWarning(int queueSize, int thresholdSize) {}
		@Override public WriterQueueStatistics getStatistics() { _statistics.add(getName() + ":get"); return null; }
		@Override public void resetStatistics() { _statistics.add(getName() + ":reset"); }
	}

	public static class ThrowingWriter extends RecordingWriter
	{
		@Override public void saveRecord(AuditRecord ar) { throw new RuntimeException("writer failed"); }
	}
}
