/*
 * Sends audit records to a Splunk HTTP endpoint, one POST per record. saveRecord appends records
 * to an unbounded queue that all senders share. startServices launches the configured number of
 * daemon SplunkSender threads, which take records, wrap each one's JSON in an outer object under
 * an "event" field, and post it with the configured access token in the Authorization header.
 * Every sender builds its client on one pooled connection manager that init creates, so init must
 * run before startServices; init also rejects a thread count below 1 and a missing URL or token.
 * Each response's status and body go into shared statistics, with sent and failed counts;
 * stopServices interrupts the senders and waits for them up to one overall deadline.
 */
package sek.ase.auditor.wqs.consumers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueStatistics;

public class WriterToSplunk implements IWriterConsumer, Runnable
{
	private static Logger _logger = LogManager.getLogger();

	public final static String PROPKEY_senderThreadCount  = "WriterToSplunk.senderThreadCount";
	public final static int    DEFAULT_senderThreadCount  = 3;
	public final static String PROPKEY_splunkUrl          = "WriterToSplunk.url";
	public final static String DEFAULT_splunkUrl          = null;
	public final static String PROPKEY_splunkAccessToken  = "WriterToSplunk.access.token";
	public final static String DEFAULT_splunkAccessToken  = null;
	public final static String PROPKEY_jsonPrettyPrint    = "WriterToSplunk.json.prettyPrint";
	public final static boolean DEFAULT_jsonPrettyPrint   = false;
	public final static String PROPKEY_printJsonBeforeSend             = "WriterToSplunk.json.printBeforeSend";
	public final static boolean DEFAULT_printJsonBeforeSend            = false;
	/**
	 * Caps how much of the JSON goes into the log line when Splunk answers with a status other
	 * than 200; it is read on each such error, not in init.
	 */
	public final static String PROPKEY_json_onErrorPrintXchars         = "WriterToSplunk.json.on.error.print.numOfChars";
	public final static int    DEFAULT_json_onErrorPrintXchars         = 512;

	/**
	 * Size limits for the HTTP connection pool that all senders share: one limit for the total and
	 * one for each route.
	 */
	public final static String PROPKEY_httpConnPoolMaxSize             = "WriterToSplunk.http.conn.pool.maxSize";
	public final static int    DEFAULT_httpConnPoolMaxSize             = 100;
	public final static String PROPKEY_httpConnPoolMaxSizePerRoute     = "WriterToSplunk.http.conn.pool.maxSizePerRoute";
	public final static int    DEFAULT_httpConnPoolMaxSizePerRoute     = 20;

	
	private String            _splunkUrl = DEFAULT_splunkUrl;
	private String            _splunkAccessToken = DEFAULT_splunkAccessToken;
	private boolean           _jsonPrettyPrint = DEFAULT_jsonPrettyPrint;
	private boolean           _jsonPrintBeforeSend  = DEFAULT_printJsonBeforeSend;
	private Configuration     _conf;
	private int               _threadCount;
	private List<SplunkSender> _senders = new ArrayList<>();
	/**
	 * One instance shared by all senders; toString reports it.
	 */
	WriterQueueStatisticsLocal _stats = new WriterQueueStatisticsLocal();

	/**
	 * Unbounded, so saveRecord never blocks; each record goes to exactly one sender, whichever
	 * takes it first.
	 */
	private BlockingQueue<AuditRecord> _auditRecordQueue = new LinkedBlockingQueue<>();
	
	/**
	 * Created in init and given to every client built in consume, so connections are pooled across
	 * all sender threads.
	 */
	PoolingHttpClientConnectionManager _apacheHttpConnectionManager;

	@Override
	public void init(Configuration conf) throws Exception
	{
		_conf             = conf;
		_splunkUrl        = _conf.getProperty(PROPKEY_splunkUrl, DEFAULT_splunkUrl);
		_splunkAccessToken= _conf.getProperty(PROPKEY_splunkAccessToken, DEFAULT_splunkAccessToken);
		_jsonPrettyPrint  = _conf.getBooleanProperty(PROPKEY_jsonPrettyPrint, DEFAULT_jsonPrettyPrint);
		_jsonPrintBeforeSend = _conf.getBooleanProperty(PROPKEY_printJsonBeforeSend, DEFAULT_printJsonBeforeSend);

		_threadCount      = _conf.getIntProperty(PROPKEY_senderThreadCount, DEFAULT_senderThreadCount);

		if (_threadCount <= 0)
			throw new Exception("Number of threads cant be " + _threadCount + ". Change this to be 1 or above. Config: " + PROPKEY_senderThreadCount + " = " + DEFAULT_senderThreadCount);
		// URL and token both default to null, so init fails unless both are configured.
		if (StringUtil.isNullOrBlank(_splunkUrl))
			throw new Exception("Splunk URL cant be empty. Config: " + PROPKEY_splunkUrl + " = http://hostname:port/...");
		if (StringUtil.isNullOrBlank(_splunkAccessToken))
			throw new Exception("Splunk Access Token cant be empty. Config: " + PROPKEY_splunkAccessToken + " = accessToken");

		_apacheHttpConnectionManager = new PoolingHttpClientConnectionManager();
		// With the defaults, at most 100 open connections in all and 20 to one route; all senders
		// post to the same URL, so the per-route limit is the one that applies to them.
		_apacheHttpConnectionManager.setMaxTotal(           conf.getIntProperty(PROPKEY_httpConnPoolMaxSize            , DEFAULT_httpConnPoolMaxSize));
		_apacheHttpConnectionManager.setDefaultMaxPerRoute( conf.getIntProperty(PROPKEY_httpConnPoolMaxSizePerRoute    , DEFAULT_httpConnPoolMaxSizePerRoute));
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
		int len = 60;
		_logger.info("Configuration for '"+getName()+"', with full class name '" + this.getClass().getName() + "'.");
		_logger.info("                   " +StringUtil.left(PROPKEY_splunkUrl         , len) + " = " + _splunkUrl);
		// The token value is never written to the log.
		_logger.info("                   " +StringUtil.left(PROPKEY_splunkAccessToken , len) + " = " + "*hidden*");
		_logger.info("                   " +StringUtil.left(PROPKEY_jsonPrettyPrint   , len) + " = " + _jsonPrettyPrint);
		_logger.info("                   " +StringUtil.left(PROPKEY_printJsonBeforeSend,len) + " = " + _jsonPrintBeforeSend);
		_logger.info("                   " +StringUtil.left(PROPKEY_senderThreadCount , len) + " = " + _threadCount);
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
		_logger.info("Starting "+_threadCount+" SplunkSender(s).");
		// Loop index 0..n-1 becomes sender id 1..n; the default count of 3 gives SplunkSender-1 to
		// SplunkSender-3.
		for (int i=0; i<_threadCount; i++)
		{
			SplunkSender sr = new SplunkSender(this, i);
			sr.start();
			_senders.add(sr);
		}
	}

	@Override
	public void stopServices(int maxWaitTimeInMs)
	{
		_logger.info("Stopping "+_senders.size()+" SplunkSender(s).");

		// Tell all threads to STOP
		for (SplunkSender splunkSender : _senders)
			splunkSender.stop();

		// Join on all threads, for at most maxWaitTimeInMs together
		long stopWaitDeadline = System.currentTimeMillis() + maxWaitTimeInMs;
		for (SplunkSender splunkSender : _senders)
		{
			// stop() only interrupts. A sender in the middle of a request finishes it and ends at
			// its next take(), so records still queued are not sent. A request still running at
			// the deadline is left to its daemon thread.
			try { splunkSender._thread.join(Math.max(1, stopWaitDeadline - System.currentTimeMillis())); }
			catch (InterruptedException e)
			{
			}
		}

		_logger.info("Done Stopping "+_senders.size()+" SplunkSender(s).");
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
		 * Incremented from sender threads, hence atomic.
		 */
		private AtomicLong _totalSendCount = new AtomicLong();
		private AtomicLong _totalFailCount = new AtomicLong();
		
		private long _lastTotalSendCount = 0;
		private long _lastTotalFailCount = 0;

		/**
		 * Written by sender threads after each request and only read in toString, so it shows
		 * whichever request finished last.
		 */
		private int    _lastRetStatus = 0;
		private String _lastResponseString = "";
		
		public long incrementSendCount() { return _totalSendCount.incrementAndGet(); }
		public long incrementFailCount() { return _totalFailCount.incrementAndGet(); }

		public void setLastRetStatus(int status) { _lastRetStatus = status; }
		public void setLastResponceString(String responseString) { _lastResponseString = responseString; }

		@Override
		public String toString()
		{
			// Each total is shown with its change since the previous toString call, and the
			// baseline then moves, so reading the statistics resets the diff.
			long tmpTotalSendCount = _totalSendCount.get();
			long tmpTotalFailCount = _totalFailCount.get();

			// Get
			long diffTotalSendCount = tmpTotalSendCount - _lastTotalSendCount;
			long diffTotalFailCount = tmpTotalFailCount - _lastTotalFailCount;

			// Save
			_lastTotalSendCount = tmpTotalSendCount;
			_lastTotalFailCount = tmpTotalFailCount;

			return "totalSendCount=" + _totalSendCount + " (" + diffTotalSendCount + ")"
				 + ", totalFailCount=" + _totalFailCount + " (" + diffTotalFailCount + ")"
				 + ", lastRetStatus=" + _lastRetStatus
				 + ", _lastResponseString='" + _lastResponseString + "'";
		}
	}

	
	/**
	 * Thread That polls data that should be sent to Splunk and just do it. 
	 */
	private static class SplunkSender implements Runnable
	{
		private Thread _thread;
		private WriterToSplunk _parent;
		private int _id;
		/**
		 * Set true when the thread starts and false only when take is interrupted.
		 */
		private boolean _running;

		public String getName() { return "SplunkSender-" + _id; }

		public SplunkSender(WriterToSplunk parent, int id)
		{
			_parent = parent;
			_id = id + 1; // lets make id start at 1, which most humans like.
		}

		public void start() 
		{
			_thread = new Thread(this, getName());
			// Daemon, so a sender blocked in take or in a request does not keep the JVM alive.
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
					// InterruptedException and ends the loop.
					AuditRecord auditRecord = _parent._auditRecordQueue.take(); // This is blocking
					// Empty records are skipped without a request and without touching the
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
				
				// Wraps the record: whatever createJson writes becomes the value of an "event"
				// field in an outer object, e.g. {"event": ...}.
				gen.writeStartObject();
				gen.writeFieldName("event");
				
				auditRecord.createJson(gen);

				gen.writeEndObject();
				gen.close();
				
				String jsonStr = sw.toString();

				// Goes to standard output, apart from the logger, and prints the full body each
				// time.
				if (_parent._jsonPrintBeforeSend)
				{
					System.out.println("=================================================================\n"
							+ "---- " + getName() + " -- Print JSON Before Send \n"
							+ "---- " + getName() + " -- To Turn this off: " + PROPKEY_printJsonBeforeSend + " = false \n"
							+ "-----------------------------------------------------------------\n"
							+ jsonStr
							+ "\n-----------------------------------------------------------------\n"
							);
				}

				// A new client for each record, but built on the parent's shared connection
				// manager, so connections come from the pool.
				CloseableHttpClient httpclient = HttpClients.custom()
						.setConnectionManager( _parent._apacheHttpConnectionManager)
						.build();
				// The token goes into the Authorization header exactly as configured, with nothing
				// added to it; the body is the JSON encoded as UTF-8.
				HttpUriRequest request = RequestBuilder.post()
						.setUri(_parent._splunkUrl)
						.setHeader(HttpHeaders.CONTENT_TYPE, "application/json")
						.setHeader(HttpHeaders.AUTHORIZATION, _parent._splunkAccessToken)
						.setCharset(StandardCharsets.UTF_8)
						.setEntity(new StringEntity(jsonStr, StandardCharsets.UTF_8))
						.build();

				HttpResponse response = httpclient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status is logged with at most numberOfChars characters of the JSON,
				// line breaks turned into spaces; e.g. 512 with a 2000-character body logs the
				// first 512 plus "...", while a 100-character body is logged whole plus "...".
				if (statusCode != 200)
				{
					int numberOfChars = _parent.getConfig().getIntProperty(PROPKEY_json_onErrorPrintXchars, DEFAULT_json_onErrorPrintXchars);
					String jsonMessageFirstXChars = jsonStr.substring(0, Math.min(numberOfChars, jsonStr.length())).replace('\n', ' ').replace('\r', ' ') + "...";
					_logger.error("HTTP Response code from Splunk was " + statusCode + ", while 200 was expected. Extra Info: Splunk URL='" + _parent._splunkUrl + "', AccessToken='*hidden*', jsonMessageFirstXChars='" + jsonMessageFirstXChars + "'.");
				}
				// Recorded before handleResponse, so a status that makes handleResponse throw
				// still shows up as lastRetStatus.
				_parent._stats.setLastRetStatus(statusCode);
				
				// BasicResponseHandler throws HttpResponseException, an IOException, for a status
				// of 300 or above, and the catch below then counts the record as failed; for lower
				// statuses it returns the body as a string.
				String responseString = new BasicResponseHandler().handleResponse(response);
				// A body without the quoted word Success is only logged; the record still counts
				// as sent.
				if (responseString != null && !responseString.contains("\"Success\""))
				{
					_logger.error(this.getName()+": Unexpected responce string '"+responseString+"'.");
				}
				_parent._stats.setLastResponceString(responseString);
				
				_parent._stats.incrementSendCount();
			}
			catch (IOException ex)
			{
				_logger.error("Problems sending JSON message to SPLUNK at '" + _parent._splunkUrl + "'.", ex);
				_parent._stats.incrementFailCount();
			}
		}
	}
}
