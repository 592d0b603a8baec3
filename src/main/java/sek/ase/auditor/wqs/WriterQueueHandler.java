/*
 * Links collectors to writers through an unbounded queue. add puts a container in from any thread
 * and warns when the queue grows past a threshold. run, on the handler's own thread, polls once a
 * second and hands each container to every writer in the configured order. The singleton goes
 * through init, which builds the writers, then start, which starts their services before the
 * thread. stop ends the thread first, then stops and closes the writers; statistics are logged and
 * reset each period from the same thread.
 */
package sek.ase.auditor.wqs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.consumers.IWriterConsumer;

/**
 * Takes the containers that the collectors queue and hands each of them, in a thread of its own,
 * to every writer. A writer that throws is logged and stops neither the other writers nor the
 * thread.
 */
public class WriterQueueHandler
implements Runnable
{
	private static Logger _logger = LogManager.getLogger();

	public static final String PROPKEY_writerClasses                  = "WriterQueueHandler.writer.classes";
	public static final String DEFAULT_writerClasses                  = null;

	public static final String PROPKEY_queueSizeWarningThreshold      = "WriterQueueHandler.queue.size.warning.threshold";
	public static final int    DEFAULT_queueSizeWarningThreshold      = 100;

	public static final String PROPKEY_statisticsMessagePeriodSeconds = "WriterQueueHandler.statistics.message.period.seconds";
	public static final int    DEFAULT_statisticsMessagePeriodSeconds = 5 * 60; // 5 minutes

	/** How long stop() waits for the thread, and what it hands the writers' stopServices */
	private static final int   STOP_MAX_WAIT_TIME_MS                  = 10_000;

	/**
	 * Created on the first getInstance call, under the class lock, and kept for the life of the
	 * process.
	 */
	private static WriterQueueHandler _instance = null;

	/**
	 * Without a capacity the queue is unbounded, so add never blocks or rejects; growth shows only
	 * through the size warning.
	 */
	private BlockingQueue<WriterQueueContainer> _containerQueue = new LinkedBlockingQueue<>();
	private List<IWriterConsumer> _writers = new ArrayList<>();

	private Thread  _thread;
	private boolean _running;
	private int     _queueSizeWarningThreshold  = DEFAULT_queueSizeWarningThreshold;
	private long    _statisticsMessagePeriodSec = DEFAULT_statisticsMessagePeriodSeconds;
	/**
	 * Starts at construction, so the first statistics line comes one period after the singleton
	 * was created.
	 */
	private long    _statisticsMessageLastTime  = System.currentTimeMillis();

	/** One per process */
	public static synchronized WriterQueueHandler getInstance()
	{
		if (_instance == null)
			_instance = new WriterQueueHandler();

		return _instance;
	}

	/** Creates, inits and prints the configuration of the writers that the configuration names. */
	public void init(Configuration conf)
	throws Exception
	{
		_queueSizeWarningThreshold  = conf.getIntProperty (PROPKEY_queueSizeWarningThreshold     , DEFAULT_queueSizeWarningThreshold);
		_statisticsMessagePeriodSec = conf.getLongProperty(PROPKEY_statisticsMessagePeriodSeconds, DEFAULT_statisticsMessagePeriodSeconds);

		String writerClasses = conf.getProperty(PROPKEY_writerClasses, DEFAULT_writerClasses);
		if (StringUtil.isNullOrBlank(writerClasses))
			throw new Exception("No writers are configured. Config: " + PROPKEY_writerClasses + " = sek.ase.auditor.wqs.consumers.WriterToFile, ...");

		// The listed order is the order in which each container is handed to the writers.
		for (String className : writerClasses.split(","))
		{
			IWriterConsumer writer = (IWriterConsumer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			writer.init(conf);
			writer.printConfig();
			_writers.add(writer);
		}
	}

	public void start()
	throws Exception
	{
		for (IWriterConsumer writer : _writers)
			writer.startServices();

		_running = true;
		_thread = new Thread(this, getClass().getSimpleName());
		_thread.start();
	}

	/** Stops the thread, then each writer's services, and closes the writers. */
	public void stop()
	{
		_running = false;
		if (_thread != null)
		{
			// The interrupt wakes the poll at once instead of after its one-second timeout. join
			// waits at most 10 seconds, and containers still queued when the thread ends stay in
			// the queue.
			_thread.interrupt();
			try { _thread.join(STOP_MAX_WAIT_TIME_MS); }
			catch (InterruptedException ignore) {}
		}

		for (IWriterConsumer writer : _writers)
		{
			writer.stopServices(STOP_MAX_WAIT_TIME_MS);
			writer.close();
		}
	}

	/** Queues the container without blocking the collector. */
	public void add(WriterQueueContainer container)
	{
		_containerQueue.add(container);

		int queueSize = _containerQueue.size();
		// The warning repeats on every add while the queue is above the threshold. For example,
		// with threshold 100, the 101st queued container and each one after it logs and calls
		// every writer's queueSizeWarning.
		if (queueSize > _queueSizeWarningThreshold)
		{
			_logger.warn("The writer queue holds " + queueSize + " entries, which is above the threshold " + _queueSizeWarningThreshold + ". Config: " + PROPKEY_queueSizeWarningThreshold);
			for (IWriterConsumer writer : _writers)
				writer.queueSizeWarning(queueSize, _queueSizeWarningThreshold);
		}
	}

	@Override
	public void run()
	{
		_logger.info("Starting Thread for: " + getClass().getSimpleName());
		while (_running)
		{
			try
			{
				// Checked once per loop, before the poll, so a statistics line can come up to a
				// second late.
				if (TimeUtils.secondsDiffNow(_statisticsMessageLastTime) >= _statisticsMessagePeriodSec)
					printStatisticsMessage();

				// The timeout lets the loop recheck _running and the statistics period even when
				// nothing is queued.
				WriterQueueContainer container = _containerQueue.poll(1, TimeUnit.SECONDS);
				if (container != null)
					for (IWriterConsumer writer : _writers)
						handOver(writer, container);
			}
			catch (InterruptedException ex)
			{
				_logger.info("Received 'InterruptedException' in '" + getClass().getSimpleName() + "', time to stop...");
				_running = false;
			}
		}
		_logger.info("Ending Thread for " + getClass().getSimpleName());
	}

	private void handOver(IWriterConsumer writer, WriterQueueContainer container)
	{
		boolean caughtErrors = false;
		try
		{
			writer.beginOfSample(container);
			writer.saveSample(container);
			for (AuditRecord record : container.getRecords())
				writer.saveRecord(record);
		}
		catch (Throwable t)
		{
			caughtErrors = true;
			_logger.error("Writer '" + writer.getName() + "' failed on a container of " + container.size() + " records, continuing with the next writer. Caught: " + t, t);
		}

		try
		{
			// endOfSample always runs; caughtErrors tells the writer whether the sample was handed
			// over in full.
			writer.endOfSample(container, caughtErrors);
		}
		catch (Throwable t)
		{
			_logger.error("Writer '" + writer.getName() + "' failed at endOfSample. Caught: " + t, t);
		}
	}

	private void printStatisticsMessage()
	{
		// The time is reset before logging, so the next period counts from here.
		_statisticsMessageLastTime = System.currentTimeMillis();
		for (IWriterConsumer writer : _writers)
		{
			_logger.info("STATISTICS[" + writer.getName() + "]: " + writer.getStatistics());
			writer.resetStatistics();
		}
	}
}
