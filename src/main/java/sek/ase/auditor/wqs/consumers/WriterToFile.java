/*
 * Saves audit records as JSON files, one file per record. saveRecord only appends to an unbounded
 * queue that all savers share. startServices launches the configured number of daemon FileSaver
 * threads; each one takes records from that queue, serializes them with Jackson and writes them
 * into the save directory, counting successes and failures in a shared statistics object. init
 * must run first, since it reads the directory, pretty-print flag and thread count, and throws if
 * the count is below 1, the directory is blank or missing, or a test file cannot be written there.
 * stopServices interrupts the savers and then waits for them.
 */
package sek.ase.auditor.wqs.consumers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.Version;
import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueStatistics;

public class WriterToFile implements IWriterConsumer, Runnable
{
	private static Logger _logger = LogManager.getLogger();

	public final static String PROPKEY_saveThreadCount = "WriterToFile.saveThreadCount";
	public final static int    DEFAULT_saveThreadCount = 1;
	public final static String PROPKEY_saveDir         = "WriterToFile.saveDir";
	/**
	 * Built at class load as a path below the java.io.tmpdir system property and the app name.
	 * init replaces it with the configured value.
	 */
	public final static String DEFAULT_saveDir         = new File(new File(System.getProperty("java.io.tmpdir"), Version.getAppName()), "WriterToFile").getPath();
	public final static String PROPKEY_jsonPrettyPrint = "WriterToFile.json.prettyPrint";
	public final static boolean DEFAULT_jsonPrettyPrint = false;
	
	/**
	 * Read by every saver thread when building file names; init sets it once, before startServices
	 * starts any thread.
	 */
	private String            _saveDir = DEFAULT_saveDir;
	private boolean           _jsonPrettyPrint = DEFAULT_jsonPrettyPrint;
	private Configuration     _conf;
	private int               _threadCount;
	private List<FileSaver>   _writers = new ArrayList<>();
	/**
	 * One instance shared by all savers; its counters are atomic, so increments from several
	 * threads at once are not lost.
	 */
	WriterQueueStatisticsLocal _stats = new WriterQueueStatisticsLocal();

	/**
	 * Unbounded, so add in saveRecord never blocks the producer; each record is taken by exactly
	 * one saver, whichever calls take first.
	 */
	private BlockingQueue<AuditRecord> _auditRecordQueue = new LinkedBlockingQueue<>();
	
	@Override
	public void init(Configuration conf) throws Exception
	{
		_conf             = conf;
		_saveDir          = _conf.getProperty(PROPKEY_saveDir, DEFAULT_saveDir);
		_jsonPrettyPrint  = _conf.getBooleanProperty(PROPKEY_jsonPrettyPrint, DEFAULT_jsonPrettyPrint);

		_threadCount      = _conf.getIntProperty(PROPKEY_saveThreadCount, DEFAULT_saveThreadCount);

		// Zero or a negative count would start no savers in startServices, so records would only
		// collect in the queue; init rejects such a count before any directory check.
		if (_threadCount <= 0)
			throw new Exception("Number of threads cant be " + _threadCount + ". Change this to be 1 or above. Config: " + PROPKEY_saveThreadCount + " = " + DEFAULT_saveThreadCount);
		if (StringUtil.isNullOrBlank(_saveDir))
			throw new Exception("Save Dir cant be empty. Config: " + PROPKEY_saveDir + " = /full/path/to/save/dir");

		// Only existence is checked here; the test write below is what proves that new files can
		// be created in the path.
		File f = new File(_saveDir);
		if ( ! f.exists() )
			throw new Exception("Save Directory '" + f + "' does NOT exist. Please create it.");

		// Check that we can write to the directory
		File tmpFileName = new File(_saveDir, "dummyFile.deleteme");
		try
		{
			FileUtils.writeStringToFile(tmpFileName, "Test String", StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new Exception("Problems writing a test file in directory '"+f+"'. Caught:"+ex, ex);
		}
		finally
		{
			// Runs on success and on failure alike, so the probe file does not stay behind; the
			// result of delete is ignored.
			tmpFileName.delete();
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public Configuration getConfig()
	{
		return _conf;
	}
	
	@Override
	public String getConfigStr()
	{
		return "";
	}

	@Override
	public void printConfig()
	{
		int len = 40;
		_logger.info("Configuration for '"+getName()+"', with full class name '" + this.getClass().getName() + "'.");
		_logger.info("                   " +StringUtil.left(PROPKEY_saveDir        , len) + " = " + _saveDir);
		_logger.info("                   " +StringUtil.left(PROPKEY_jsonPrettyPrint, len) + " = " + _jsonPrettyPrint);
		_logger.info("                   " +StringUtil.left(PROPKEY_saveThreadCount, len) + " = " + _threadCount);
	}
	
	@Override
	public void beginOfSample(WriterQueueContainer cont)
	{
	}

	@Override
	public void saveSample(WriterQueueContainer cont)
	{
	}

	@Override
	public void saveRecord(AuditRecord ar)
	{
		// Runs on the producer's thread; the file is written later by whichever saver takes the
		// record.
		_auditRecordQueue.add(ar);
	}

	@Override
	public void endOfSample(WriterQueueContainer cont, boolean caughtErrors)
	{
	}

	@Override
	public void startServices()
			throws Exception
	{
		_logger.info("Starting "+_threadCount+" FileSaver(s).");
		// Loop index 0..n-1 becomes saver id 1..n in the constructor, e.g. a count of 2 gives
		// threads FileSaver-1 and FileSaver-2.
		for (int i=0; i<_threadCount; i++)
		{
			FileSaver fs = new FileSaver(this, i);
			fs.start();
			_writers.add(fs);
		}
	}

	@Override
	public void stopServices(int maxWaitTimeInMs)
	{
		_logger.info("Stopping "+_writers.size()+" FileSaver(s).");

		// Tell all threads to STOP
		for (FileSaver fileSaver : _writers)
			fileSaver.stop();

		// Join on all threads
		for (FileSaver fileSaver : _writers)
		{
			// join has no time limit here, so this returns only once every saver's run loop has
			// exited.
			try { fileSaver._thread.join(); }
			catch (InterruptedException e)
			{
			}
		}

		_logger.info("Done Stopping "+_writers.size()+" FileSaver(s).");
	}

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName(); 
	}
	
	@Override
	public void queueSizeWarning(int queueSize, int thresholdSize)
	{
	}

	@Override
	public WriterQueueStatistics getStatistics()
	{
		return _stats;
	}

	@Override
	public void resetStatistics()
	{
	}

	@Override
	public void run()
	{
	}
	
	
	private static class WriterQueueStatisticsLocal extends WriterQueueStatistics
	{
		/**
		 * Incremented from saver threads, hence atomic.
		 */
		private AtomicLong _totalSaveCount = new AtomicLong();
		private AtomicLong _totalFailCount = new AtomicLong();

		// These are kept locally, to count *diff* values since last report 
		private long _lastTotalSaveCount = 0;
		private long _lastTotalFailCount = 0;

		public long incrementSaveCount() { return _totalSaveCount.incrementAndGet(); }
		public long incrementFailCount() { return _totalFailCount.incrementAndGet(); }

		@Override
		public String toString()
		{
			// Reads both totals once, then reports each with its change since the previous
			// toString; e.g. saves at 10 on the last call and 15 now give "(5)" and move the
			// baseline to 15, so every call resets the diff.
			long tmpTotalSaveCount = _totalSaveCount.get();
			long tmpTotalFailCount = _totalFailCount.get();

			// Get
			long diffTotalSaveCount = tmpTotalSaveCount - _lastTotalSaveCount;
			long diffTotalFailCount = tmpTotalFailCount - _lastTotalFailCount;

			// Save
			_lastTotalSaveCount = tmpTotalSaveCount;
			_lastTotalFailCount = tmpTotalFailCount;

			return "totalSendCount=" + _totalSaveCount + " (" + diffTotalSaveCount + ")"
				 + ", totalFailCount=" + _totalFailCount + " (" + diffTotalFailCount + ")";
		}
	}

	
	/**
	 * Thread That polls data that should be saved to file and just do it. 
	 */
	private static class FileSaver implements Runnable
	{
		/**
		 * Set by start; until then stop does nothing.
		 */
		private Thread _thread;
		private WriterToFile _parent;
		private int _id;
		/**
		 * Set true when the thread starts and false only when take is interrupted.
		 */
		private boolean _running;

		public String getName() { return "FileSaver-" + _id; }

		public FileSaver(WriterToFile parent, int id)
		{
			_parent = parent;
			_id = id + 1; // lets make id start at 1, which most humans like.
		}

		public void start() 
		{
			_thread = new Thread(this, getName());
			// Daemon, so these threads do not keep the JVM alive on their own.
			_thread.setDaemon(true);
			_thread.start();
		}
		
		public void stop() 
		{
			if (_thread != null)
				_thread.interrupt();
		}

		public boolean isRunning() { return _running; }

		@Override
		public void run()
		{
			_running = true;

			_logger.info("Starting Thread for: " + getName());
			while (_running)
			{
				try
				{
					// Blocks until a record arrives; an interrupt from stop surfaces here as
					// InterruptedException, which ends the loop.
					AuditRecord auditRecord = _parent._auditRecordQueue.take(); // This is blocking
					// Empty records are dropped without a file and without touching the
					// statistics.
					if (auditRecord == null || (auditRecord != null && auditRecord.isEmpty()) )
						continue;

					if ( isIncluded(auditRecord) )
					{
						if ( ! isRunning() )
						{
							_logger.info("The service is about to stop, discarding a consume(AuditRecord) queue entry.");
							continue;
						}						
						consume( auditRecord );
					}
				}
				catch (InterruptedException ex)
				{
					_logger.info("Received 'InterruptedException' in '" + getName() + "', time to stop...");
					_running = false;
				}
				catch (Throwable t)
				{
					_logger.error("Found some issue in '" + getName() + "', continuing with next message. Caught: " + t, t);
				}
			}

			_logger.info("Ending Thread for " + getName());
		}

		private boolean isIncluded(AuditRecord auditRecord)
		{
			return true;
		}

		private void consume(AuditRecord auditRecord)
		{
			try
			{
				// CREATE THE JSON GENERATOR
				StringWriter      sw        = new StringWriter();
				JsonFactory       jfactory  = new JsonFactory();
				JsonGenerator     gen       = jfactory.createGenerator(sw);
				if (_parent._jsonPrettyPrint)
					gen.setPrettyPrinter(new DefaultPrettyPrinter());
				gen.setCodec(new ObjectMapper(jfactory)); // to make POJO serialization work (without this it silently does NOT work)

				// createJson writes the record through the generator into sw; closing the
				// generator flushes it, so sw then holds the full JSON text.
				auditRecord.createJson(gen);
				gen.close();
				
				String jsonStr = sw.toString();

				// The name joins the saver name, a timestamp and System.nanoTime, e.g.
				// FileSaver-2.<ts>.<nanos>.json, which keeps apart files from different savers and
				// from one saver writing twice in the same millisecond.
				String ts = TimeUtils.getCurrentTimeForFileNameYmdHmsMs();
				long nanoTs = System.nanoTime();
				File fileName = new File(_parent._saveDir, getName() + "." + ts + "." + nanoTs + ".json");
				
				FileUtils.writeStringToFile(fileName, jsonStr, StandardCharsets.UTF_8);
				_logger.info(getName() + ": Saved JSON content to file '" + fileName + "'.");
				
				_parent._stats.incrementSaveCount();
			}
			catch (IOException ex)
			{
				_logger.error("Problems saving JSON message to File.", ex);
				_parent._stats.incrementFailCount();
			}
		}
	}
}
