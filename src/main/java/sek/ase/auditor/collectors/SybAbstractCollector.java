/*
 * Base for background collectors that poll a Sybase ASE server and pass the audit records they
 * gather to the writer queue. init reads the configuration, compiles the two skip regexes and
 * resolves the URL, user and password. start then runs run() on a daemon thread, which repeatedly
 * sleeps, calls the subclass's getData and adds each non-empty container to WriterQueueHandler
 * while counting queued records. Subclasses get one shared JDBC connection through getConnection,
 * which checks it and rebuilds it with retries, and they filter sessions with includeLoginName and
 * includeProgramName, whose skip counts feed a periodic statistics log line. init must run before
 * start or any connection call, because these read the stored configuration.
 */
package sek.ase.auditor.collectors;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.Version;
import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueHandler;

/**
 * Runnable so that run() can be the body of the thread built in start(); subclasses supply getData
 * and printConfig and may override onConnect.
 */
public abstract
class SybAbstractCollector
implements Runnable
{
	private static Logger _logger = LogManager.getLogger();

	//------------------------------------------------------------------------
	// Configuration Property
	//------------------------------------------------------------------------
	public static final String  PROPKEY_skipLoginNameRegex                 = "SybCollector.skip.loginName.regex";
	/**
	 * A null default means no login name is skipped unless the property is set.
	 */
	public static final String  DEFAULT_skipLoginNameRegex                 = null;
	
	public static final String  PROPKEY_skipProgramNameRegex               = "SybCollector.skip.programName.regex";
	/**
	 * Compared with matches() against the whole program name, so the trailing .* is what lets
	 * longer names that begin with this text match.
	 */
	public static final String  DEFAULT_skipProgramNameRegex               = "(AseTune.*)";

	public static final String  PROPKEY_sleepTimeInSeconds                 = "SybCollector.sleepTime.seconds";
	/**
	 * Pause between polls in run(); the first poll happens without any pause.
	 */
	public static final int     DEFAULT_sleepTimeInSeconds                 = 1;

	public static final String  PROPKEY_statisticsMessagePeriodSeconds     = "SybCollector.statistics.message.period.seconds";
	public static final int     DEFAULT_statisticsMessagePeriodSeconds     = 5 * 60; // 5 minutes

	
	public static final String  PROPKEY_dbms_server                         = "SybCollector.dbms.server";
	public static final String  DEFAULT_dbms_server                         = null;
	
	public static final String  PROPKEY_dbms_username                       = "SybCollector.dbms.username";
	public static final String  DEFAULT_dbms_username                       = null;
	
	public static final String  PROPKEY_dbms_password                       = "SybCollector.dbms.password";
	public static final String  DEFAULT_dbms_password                       = null;
	
	/**
	 * Milliseconds the retry loop in private_getConnection sleeps after each failed connect
	 * attempt.
	 */
	public static final String  PROPKEY_dbms_connectFaileRetrySleepTimeMs  = "SybCollector.dbms.connect.fail.retry.sleepTimeMs";
	public static final int     DEFAULT_dbms_connectFaileRetrySleepTimeMs  = 10_000;

	public static final String  PROPKEY_dbms_connectFaileRetryMaxWaitTimeInSec  = "SybCollector.dbms.connect.fail.retry.maxWaitTimeInSec";
	/**
	 * Measured from the start of the first attempt; once a failure finds more seconds than this
	 * have passed, the retry loop gives up by throwing InterruptedException.
	 */
	public static final int     DEFAULT_dbms_connectFaileRetryMaxWaitTimeInSec  = (60 * 60) * 2; // 2 Hour

	public static final String  PROPKEY_dbms_connectFaileRetryCount         = "SybCollector.dbms.connect.fail.retry.count";
	/**
	 * The loop adds one to this and then counts i from 1 while i is below the result, so the
	 * default 100000 allows at most 100000 attempts.
	 */
	public static final int     DEFAULT_dbms_connectFaileRetryCount         = 100_000; // a very big number

	public static final String  PROPKEY_dbms_exitIfFirstConnFails           = "SybCollector.dbms.exit.if.first.connect.fails";
	/**
	 * Read only by atInitTestConnection, to decide whether a failed first connect aborts startup
	 * or only logs a warning.
	 */
	public static final boolean DEFAULT_dbms_exitIfFirstConnFails           = true;


	//------------------------------------------------------------------------
	// END: Properties
	//------------------------------------------------------------------------
	
	
	
	
	//------------------------------------------------------------------------
	// Helper members
	//------------------------------------------------------------------------
	private String  _skipLoginNameRegex     = DEFAULT_skipLoginNameRegex;
	private String  _skipProgramNameRegex   = DEFAULT_skipProgramNameRegex;

	/**
	 * Compiled here from the defaults and compiled again in init from the configuration; a null
	 * pattern turns that filter off.
	 */
	private Pattern _skipLoginNamePattern   = (_skipLoginNameRegex   == null ? null : Pattern.compile(_skipLoginNameRegex));
	private Pattern _skipProgramNamePattern = (_skipProgramNameRegex == null ? null : Pattern.compile(_skipProgramNameRegex));

	private Configuration _conf;

	
	private Thread     _thread;
	/**
	 * Shared connection reused by every getConnection call; it is replaced only after all the
	 * post-connect steps have succeeded.
	 */
	private Connection _conn;
	/**
	 * True only right after getConnection built a new connection, and reset to false at the start
	 * of every call, so a subclass can tell when to redo its per-connection setup.
	 */
	private boolean    _isNewConnection = false;
	/**
	 * Filled by getServerInfo after each connect; set to "-UNKNOWN-" when the first server query
	 * fails.
	 */
	private String     _aseServerName;
	private String     _aseHostName;
	
	private boolean    _running;
	private int        _sleepTimeSec = DEFAULT_sleepTimeInSeconds;

	//------------------------------------------------------------------------
	// Helper members
	//------------------------------------------------------------------------
	private ConcurrentHashMap<String, AtomicInteger> _skipLoginNameMapCounter     = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, AtomicInteger> _skipProgramNameMapCounter   = new ConcurrentHashMap<>();
	
	/**
	 * Running totals; only the statistics message reads them, and it works out differences against
	 * the snapshots kept below.
	 */
	private AtomicLong  _totalQueueCount        = new AtomicLong();
	private AtomicLong  _totalSkipCount         = new AtomicLong();

	/**
	 * Totals as they stood at the previous statistics message, used to print the change since
	 * then.
	 */
	private long        _lastTotalQueueCount    = 0;
	private long        _lastTotalSkipCount     = 0;

	/**
	 * Starts at construction time, so the first statistics message appears one full period after
	 * the object is created.
	 */
	private long        _statisticsMessageLastTime    = System.currentTimeMillis();
	private long        _statisticsMessagePeriodSec   = DEFAULT_statisticsMessagePeriodSeconds;
	
	

	public
	void init(Configuration conf) 
	throws Exception
	{
		// A null argument falls back to the combined configuration.
		_conf = (conf != null) ? conf : Configuration.getCombinedConfiguration();
		
		_skipLoginNameRegex   = _conf.getProperty(PROPKEY_skipLoginNameRegex  , DEFAULT_skipLoginNameRegex  );
		_skipProgramNameRegex = _conf.getProperty(PROPKEY_skipProgramNameRegex, DEFAULT_skipProgramNameRegex);
		
		// Unlike the field initializers, a blank regex also counts as unset and turns the filter
		// off.
		_skipLoginNamePattern   = (StringUtil.isNullOrBlank(_skipLoginNameRegex)   ? null : Pattern.compile(_skipLoginNameRegex));
		_skipProgramNamePattern = (StringUtil.isNullOrBlank(_skipProgramNameRegex) ? null : Pattern.compile(_skipProgramNameRegex));

		
		setSleepTimeSec(getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds));
		_statisticsMessagePeriodSec = getConfig().getLongProperty(PROPKEY_statisticsMessagePeriodSeconds, DEFAULT_statisticsMessagePeriodSeconds);
		
		// Each of these throws RuntimeException when its mandatory property is missing, so init
		// fails before any thread is started.
		setDbmsUrl();
		setDbmsUsername();
		setDbmsPassword();
	}
	

	public abstract 
	void printConfig();

	public 
	void printBaseConfig(int len)
	{
		// len pads each key with StringUtil.left so that the values line up in the log.
		_logger.info("   > Base Cfg for '" + getName() + "'");
		
		_logger.info("                   " + StringUtil.left(PROPKEY_skipLoginNameRegex                   , len) + " = " + _skipLoginNameRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_skipProgramNameRegex                 , len) + " = " + _skipProgramNameRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_statisticsMessagePeriodSeconds       , len) + " = " + _statisticsMessagePeriodSec);

		// These are read from the configuration at the time of printing, the same way
		// private_getConnection reads them again on every reconnect.
		_logger.info("                   " + StringUtil.left(PROPKEY_dbms_exitIfFirstConnFails            , len) + " = " + getConfig().getBooleanProperty(PROPKEY_dbms_exitIfFirstConnFails           , DEFAULT_dbms_exitIfFirstConnFails));
		_logger.info("                   " + StringUtil.left(PROPKEY_dbms_connectFaileRetrySleepTimeMs    , len) + " = " + getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetrySleepTimeMs    , DEFAULT_dbms_connectFaileRetrySleepTimeMs));
		_logger.info("                   " + StringUtil.left(PROPKEY_dbms_connectFaileRetryMaxWaitTimeInSec, len) + " = " + getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetryMaxWaitTimeInSec, DEFAULT_dbms_connectFaileRetryMaxWaitTimeInSec));
		_logger.info("                   " + StringUtil.left(PROPKEY_dbms_connectFaileRetryCount          , len) + " = " + getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetryCount          , DEFAULT_dbms_connectFaileRetryCount));
	}
	
	public 
	Configuration getConfig()
	{
		return _conf;
	}
	
	/**  Name of the Thread */
	public 
	String getName()
	{
		return this.getClass().getSimpleName();
	}

	public 
	void start()
	{
		// The thread is named after the subclass and made a daemon, so it does not keep the JVM
		// alive at exit.
		_thread = new Thread(this, getName());
		_thread.setDaemon(true);
		_thread.start();
	}
	
	public 
	void stop()
	{
		// Calling stop before start does nothing; the interrupt wakes run() from its sleep, and
		// the InterruptedException handler there also clears _running.
		if (_thread != null)
		{
			setRunning(false);
			_thread.interrupt();
		}
	}
	
	public 
	void setRunning(boolean running)
	{
		_running = running;
	}
	public 
	boolean isRunning()
	{
		return _running;
	}
	

	public 
	int getSleepTimeSec()
	{
		return _sleepTimeSec;
	}

	public 
	void setSleepTimeSec(int sleepTimeSec)
	{
		_sleepTimeSec = sleepTimeSec;
	}

	@Override
	public 
	void run()
	{
		_running = true;
		
		int loopCount = 0;
		
		_logger.info("Starting Thread for: " + getName());
		while (_running)
		{
			// Sleeps only from the second pass on, so the first poll happens at once; a pass that
			// ended in continue or a caught Throwable still sleeps before the next poll.
			try
			{
				// First let it sleep for a few seconds
				if (loopCount > 0)
					Thread.sleep(getSleepTimeSec() * 1000);
				loopCount++;
				
				// Print statistics
				if (TimeUtils.secondsDiffNow(_statisticsMessageLastTime) >= _statisticsMessagePeriodSec)
					printStatisticsMessage();
				
				// Null or empty containers are dropped without counting, as the getData contract
				// allows.
				WriterQueueContainer container = getData();
				
				if (container == null || (container != null && container.isEmpty()))
					continue;
				
				// If stop() was called while getData ran, the fetched records are discarded rather
				// than queued.
				if ( ! isRunning())
				{
					_logger.info("The service is about to stop, discarding a consume(AuditRecord) queue entry.");
					continue;
				}
				
				// Update statistics
				_totalQueueCount.getAndAdd(container.size());
				
				// Send information to the correct Queue...
				WriterQueueHandler.getInstance().add(container);
			}
			catch(InterruptedException ex)
			{
				// This can come from the sleep or from getData, including the connect retry giving
				// up after the max wait time, and either way it ends the loop.
				_logger.info("Received 'InterruptedException' in '" + getName() + "', time to stop...");
				_running = false;
			}
			catch (Throwable t)
			{
				// Any other failure, Errors included, is only logged; the loop goes on after the
				// usual sleep.
				_logger.error("Found some issue in '" + getName() + "', continuing anyway... Caught: " + t, t);
			}
		}
		_logger.info("Ending Thread for " + getName());
	}
	
	

	/**
	 * Called from within run() for every
	 * <code>_statisticsMessagePeriodSec</code> seconds<br>
	 * method: getStatisticsMessageAndReset() is used to get the statistics message to print
	 */
	protected 
	void printStatisticsMessage()
	{
		String statMsg = getStatisticsMessageAndReset();
		_logger.info("STATISTICS[" + getName() + "]: " + StringUtil.trim(statMsg));
	}

	/**
	 * Called from printStatisticsMessage()<br>
	 * Builds the statistics message from the queue and skip counters<br>
	 * and remembers the current totals, so the next call reports the difference<br>
	 * 
	 * @return The message that will be printed
	 */
	protected 
	String getStatisticsMessageAndReset()
	{
		// The timestamp is reset first, so the next message is due one full period from now.
		_statisticsMessageLastTime = System.currentTimeMillis();

		long tmpTotalQueueCount  = _totalQueueCount.get();
		long tmpTotalSkipCount   = _totalSkipCount.get();

		// For example, a total of 1500 with 1200 at the last message prints "TotalQueueCount=1500
		// (300)".
		long diffTotalQueueCount = tmpTotalQueueCount - _lastTotalQueueCount;
		long diffTotalSkipCount  = tmpTotalSkipCount  - _lastTotalSkipCount;

		_lastTotalQueueCount     = tmpTotalQueueCount;
		_lastTotalSkipCount      = tmpTotalSkipCount;

		// The maps print as {name=count}, using the AtomicInteger values.
		return "TotalQueueCount=" + tmpTotalQueueCount + " (" + diffTotalQueueCount + "), " 
		     + "TotalSkipCount="  + tmpTotalSkipCount  + " (" + diffTotalSkipCount  + "), "
		     + "SkipLoginCounters=" + _skipLoginNameMapCounter + ", "
		     + "SkipProgramNameCounters=" + _skipProgramNameMapCounter;
	}

	
	/**
	 * Abstract method to get data from ASE
	 * <p>
	 * 
	 * <ul>
	 *     <li>This method has to check if it should continue to run, by calling isRunning()</li>
	 * </ul>
	 * 
	 * @return A WriterQueueContainer with AuditRecord.<br>
	 *         This can be <code>null</code> or an empty container, in that case nothing will be sent to the queue.
	 * @throws SQLException
	 */
	protected abstract 
	WriterQueueContainer getData() 
	throws SQLException, InterruptedException;

	
	public 
	boolean includeLoginName(String loginName)
	{
		// A null login name is always included, and so is every name when no login regex is
		// configured.
		if (_skipLoginNamePattern == null || loginName == null)
			return true;

		// matches() needs the whole login name to match, not just a part of it.
		boolean skipLogin = _skipLoginNamePattern.matcher(loginName).matches();
		
		if (skipLogin)
		{
			_totalSkipCount.getAndIncrement();
			// A name gets its counter the first time it is skipped, and every skip adds to both
			// that counter and the overall skip total.
			AtomicInteger counter = _skipLoginNameMapCounter.get(loginName);
			if (counter == null)
			{
				counter = new AtomicInteger(0);
				_skipLoginNameMapCounter.put(loginName, counter);
			}
			counter.getAndIncrement();
			
			if (_logger.isDebugEnabled())
				_logger.debug("Skipping login name '" + loginName + "', due to match in regex '" + _skipLoginNamePattern.pattern() + "'.");

			return false;
		}
		
		return true;
	}

	/**
	 * Based on the program name of the session...
	 * Skips sessions made by this program itself, and sessions whose program name matches the skip regex
	 *  
	 * @param conn  Connection to perform lookup on
	 * @param spid  SPID for the connection that we need the information for
	 * @param kpid  KPID for the connection that we need the information for
	 * 
	 * @return false if the session should be skipped, otherwise true
	 */
	public 
	boolean includeProgramName(Connection conn, int spid, int kpid)
	{
		try 
		{
			// Session details come from SybSysProcessesCache by spid and kpid; a missing entry or
			// a missing program name means the session is included.
			SybSysProcessesCache.SybSysProcessesEntry sysProcEntry = SybSysProcessesCache.getInstance().getRecord(conn, spid, kpid);
			if (sysProcEntry == null)
				return true;

			String sysProcProgramName = sysProcEntry.getProgramName();
			// The check for this program's own sessions comes before the regex, so they are
			// skipped even when the skip regex is blank; the name compared is the same one set as
			// APPLICATIONNAME on connect.
			if (sysProcProgramName == null)
				return true;

			// Check if this is "ASE auditor" itself
			if (Version.getAppName().equals(sysProcProgramName))
			{
				if (_logger.isDebugEnabled())
					_logger.debug("Skipping program name '" + Version.getAppName() + "', since this is THIS program.");

				privateIncrementSkipCounterForProgName(sysProcProgramName);

				return false;
			}

			// Compare with regex
			if (_skipProgramNamePattern != null)
			{
				if (_skipProgramNamePattern.matcher(sysProcProgramName).matches())
				{
					if (_logger.isDebugEnabled())
						_logger.debug("Skipping program name '" + sysProcProgramName + "', due to match in regex '" + _skipProgramNamePattern.pattern() + "'.");

					privateIncrementSkipCounterForProgName(sysProcProgramName);

					return false;
				}
			}
			
			return true;
		}
		catch (SQLException ex) 
		{
			// If the lookup fails, the session is included rather than dropped, and the error is
			// logged.
			_logger.error("includeProgramName(spid=" + spid + ", kpid=" + kpid + "): " 
					+ "Problems looking up information from SybSysProcessesCache."
					+ " Action=The entry will be INCLUDED. "
					+ AseUtils.sqlExceptionOrWarningAllToString(ex));
		}

		return true;
	}
	private 
	void privateIncrementSkipCounterForProgName(String progName)
	{
		// Program-name skips add to the same total as login-name skips.
		_totalSkipCount.getAndIncrement();
		AtomicInteger counter = _skipProgramNameMapCounter.get(progName);
		if (counter == null)
		{
			counter = new AtomicInteger(0);
			_skipProgramNameMapCounter.put(progName, counter);
		}
		counter.getAndIncrement();
	}

	
	@SuppressWarnings("resource")
	private 
	void setClientProps(Connection conn, String clientname, String clienthostname, String clientapplname)
	throws SQLException
	{
		String sql = "";

		// Each non-null value adds one set statement placed between single quotes, and all of them
		// go to the server in one executeUpdate batch.
		if (clientname      != null)  sql += "set clientname     '" + clientname      + "' \n"; 
		if (clienthostname  != null)  sql += "set clienthostname '" + clienthostname  + "' \n"; 
		if (clientapplname  != null)  sql += "set clientapplname '" + clientapplname  + "' \n"; 

		try (Statement stmnt = conn.createStatement())
		{
			stmnt.executeUpdate(sql);
		}
	}

	@SuppressWarnings("resource")
	private
	void setDbname(Connection conn, String dbname) 
	throws SQLException
	{
		_logger.info(getName() + ": Changing database context to '" + dbname + "'.");

		// Runs before setClientProps on a new connection, so the session is already in the given
		// database when the later steps run.
		String sql = "use " + dbname;
		try (Statement stmnt = conn.createStatement())
		{
			stmnt.executeUpdate(sql);
		}
	}
	
	@SuppressWarnings("resource")
	private
	void getServerInfo(Connection conn) 
	{
		// The second column is the host name; if more rows came back, the last one wins.
		String sql = "select @@servername, asehostname()";
		try 
		{
			try (Statement stmnt = conn.createStatement()) 
			{
				try (ResultSet rs = stmnt.executeQuery(sql)) 
				{
					while (rs.next()) 
					{
						_aseServerName = rs.getString(1);
						_aseHostName   = rs.getString(2);
					}
				}
			}
		}
		catch (SQLException ex) 
		{
			_logger.warn(getName() + ": Problems getting ASE Server information using SQL='" + sql + "'. " 
					+ AseUtils.sqlExceptionOrWarningAllToString(ex) 
					+ ". Lets try with just 'select @@servername' and getting hostname from the URL.");

			// Placeholders are set before the fallback runs, so they stay if the fallback fails as
			// well.
			_aseServerName = "-UNKNOWN-";
			_aseHostName   = "-UNKNOWN-";

			// Try again with just "select @@servername"
			// And then get the hostname from the conn.getMetaData().getURL()
			sql = "select @@servername";
			try (Statement stmnt = conn.createStatement()) 
			{
				try (ResultSet rs = stmnt.executeQuery(sql)) 
				{
					while (rs.next()) 
					{
						_aseServerName = rs.getString(1);
					}
					String jdbcUrl = conn.getMetaData().getURL();
					if (jdbcUrl != null && jdbcUrl.startsWith("jdbc:sybase:Tds:"))
					{
						String cleanURI = "sybase://" + jdbcUrl.substring("jdbc:sybase:Tds:".length());
						URI uri = URI.create(cleanURI);
						
						_aseHostName = uri.getHost();
					}
				}
			}
			catch (SQLException ex2) 
			{
				_logger.warn(getName() + ": Problems getting ASE Server information using SQL='" + sql + "'. " 
						+ AseUtils.sqlExceptionOrWarningAllToString(ex2) 
						+ ". Hmmm... cant even do 'select @@servername', something must be OFF here...");
			}
		}
	}

	public String getAseServerName() { return _aseServerName; }
	public String getAseHostName()   { return _aseHostName; }

	public boolean isNewConnection()
	{
		return _isNewConnection;
	}

	public 
	Connection getConnection(String dbname) 
	throws SQLException, InterruptedException 
	{
		return private_getConnection(dbname, false);
	}

	public
	boolean atInitTestConnection(String dbname) 
	throws Exception 
	{
		Connection conn = null;
		try 
		{
			// In test mode the first SQLException is rethrown without retry or sleep; the
			// connection returned is the shared _conn, which the finally block closes, so the next
			// getConnection finds it invalid and reconnects.
			conn = private_getConnection(dbname, true);
			return true;
		}
		catch (SQLException | InterruptedException ex) 
		{
			boolean exitIfFirstConnFails = getConfig().getBooleanProperty(PROPKEY_dbms_exitIfFirstConnFails, DEFAULT_dbms_exitIfFirstConnFails);
			if (exitIfFirstConnFails)
			{
				throw new Exception("Not possible to Connect to the DBMS. url='" + getDbmsUrl()+ "'. Can NOT continue... Possibly see the errorlog for more details."
								  + " If you want the service and try new connections later. Enable config '" + PROPKEY_dbms_exitIfFirstConnFails + " = false'. Caught: " + ex
						, ex);
			}
			
			_logger.warn("Initial DBMS Connection-Test failed. Normally this would cause the service to NOT startup."
				+ " But config '" + PROPKEY_dbms_exitIfFirstConnFails + " = false' so, lets continue to start, "
				+ "hopefully any following connection attempt(s) will be successfull.");
			
			// When exit is turned off, a failed test still returns true, so every path that
			// returns gives true.
			return true;
		}
		finally 
		{
			if (conn != null) 
			{
				try 
				{
					conn.close();
				}
				catch(SQLException ignore) 
				{
				}
			}
		}
	}

	private
	Connection private_getConnection(String dbname, boolean atInitTestConnection) 
	throws SQLException, InterruptedException
	{
		// Cleared on every call; it is set again only when this call builds a new connection.
		_isNewConnection = false;
		
		//--------------------------------------------------------------------	
		//-- Check if the connection is still valid
		boolean isConnectionValid = false;

		if (_conn != null)
		{
			try {
				// A check that throws closes the connection and clears it; a check that returns
				// false leaves _conn in place and a new connection is built below.
				isConnectionValid = _conn.isValid(1); // timeout 1 second
			} 
			catch(SQLException ex)
			{
				isConnectionValid = false;
				_logger.info("Closing current DBMS Connection, since it wasn't valid anymore. Caught: ErrorCode=" + ex.getErrorCode() + ", SqlState=" + ex.getSQLState() + ", Text=|" + ex.getMessage() + "|, Exception: " + ex);
				
				try 
				{
					if (_conn != null)
						_conn.close();
				} 
				catch (SQLException ignore) {} 
				finally 
				{
					_conn = null;
				}
			}
		}

		if ( ! isConnectionValid )
		{
			String url = getDbmsUrl();
			Properties connProps = new Properties();
			
			connProps.put("user"                   , getDbmsUsername());
			connProps.put("password"               , getDbmsPassword());
			// These are driver connection properties; APPLICATIONNAME carries the same value that
			// includeProgramName compares against.
			connProps.put("ENCRYPT_PASSWORD"       , "true");
			connProps.put("APPLICATIONNAME"        , Version.getAppName());
			
			// Copy of the connection properties, with the password masked, used for logging
			Properties strippedConnProps = new Properties();
			// Copy of the properties with the password masked, used only in log messages.
			for (Map.Entry<Object, Object> entry : connProps.entrySet())
				strippedConnProps.setProperty(entry.getKey().toString(), entry.getValue().toString());
			strippedConnProps.setProperty("password", "*******");
			
			SQLException finalException = null;
			
			int loopLimit  = getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetryCount         , DEFAULT_dbms_connectFaileRetryCount);
			int sleepTime  = getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetrySleepTimeMs   , DEFAULT_dbms_connectFaileRetrySleepTimeMs);
			int maxWaitTimeInSec = getConfig().getIntProperty(PROPKEY_dbms_connectFaileRetryMaxWaitTimeInSec, DEFAULT_dbms_connectFaileRetryMaxWaitTimeInSec);
			
			// With the default count of 100000, loopLimit becomes 100001 and i runs from 1 to
			// 100000.
			loopLimit++; // increment by: first attempt + retry count
			// One start time for the whole loop, so maxWaitTimeInSec limits total retrying and not
			// a single attempt.
			long loopStartTime = System.currentTimeMillis() ;
			
			// Connect to database, retrying after a sleep on failure
			for (int i=1; i<loopLimit; i++) 
			{
				Connection conn = null;
				try
				{
					// Cleared at the start of each attempt, so a success after earlier failures
					// leaves nothing to rethrow after the loop.
					finalException = null;
					
					// The post-connect steps below throw SQLException into the same catch. A
					// failure there counts as a failed attempt, the connection is closed, and _conn
					// is assigned only after all steps succeed.
					conn = DriverManager.getConnection(url, connProps);

					//#####################
					//# Post Connect/Login work 
					//#####################
				
					_logger.info("Succeeded connecting to URL '" + url + "', Properties='" + strippedConnProps + "'.");

					//----- Set DBNAME if specified
					if (StringUtil.hasValue(dbname)) 
					{
						setDbname(conn, dbname);
					}

					// Set the client name of the session to the collector name
					setClientProps(conn, getName(), null, null);
					
					// getServerInfo deals with its own SQL errors, so a failure there does not
					// fail the attempt.
					getServerInfo(conn);

					//-----
					// Call back
					onConnect(conn);
					
					//#####################
					//# END: Post Connect work 
					//#####################

					_conn = conn;
					// _conn and the new-connection flag change only here, after every step has
					// succeeded.
					_isNewConnection = true;

					break;
				}
				catch(SQLException ex)
				{
					finalException = ex;

					// A connection that opened but failed a later step is closed, so that no
					// half-set-up session is left behind.
					if (conn != null)
					{
						try { conn.close(); }
						catch (SQLException ignore) {}
					}

					// In test mode the first failure ends the call at once, with no retry.
					if (atInitTestConnection) 
					{
						_logger.error("Problems Connection DBMS. URL='" + url + "', Properties='" + strippedConnProps + "'. Exception: " + ex);
						throw finalException;
					}

					// Retry several times
					long secondsWaiting = TimeUtils.secondsDiffNow(loopStartTime);
					_logger.error("Problems Connection DBMS, atTry=" + i + ", tryLimit=" + loopLimit + ", maxWaitTimeInSec=" + maxWaitTimeInSec + ", secondsWaiting=" + secondsWaiting + ". URL='" + url + "', Properties='" + strippedConnProps + "'. Exception: " + ex);

					// With defaults of 7200 seconds and a 10 second sleep, fast failures end here
					// after roughly 720 attempts, well before the attempt count runs out.
					if (secondsWaiting > maxWaitTimeInSec)
					{
						throw new InterruptedException("Leaving Connection retry logic. Reached Connect Retry setting " + PROPKEY_dbms_connectFaileRetryMaxWaitTimeInSec + " = " + maxWaitTimeInSec + ". ");
					}

					// Sleep a while before retry...
					Thread.sleep(sleepTime);
				}
			}

			// If any SQLException where thrown, ReThrow the exception
			if (finalException != null)
				throw finalException;
		}
		
		// When the existing connection passed isValid, it is returned without any of the
		// post-connect work.
		return _conn;
	}
	
	
	/*---------------------------------------------------
	** BEGIN: ASE/DBMS LOGIN part
	**---------------------------------------------------
	*/
	/**
	 * do stuff when connection is etablished... like set session options<br>
	 * if you like to change the default behavior<br>
	 * this is called every time a new connection has been made<br>
	 */
	public 
	void onConnect(Connection conn)
	throws SQLException
	{
	}
	/*---------------------------------------------------
	** END: ASE/DBMS LOGIN part
	**---------------------------------------------------
	*/

	//----------------------------------------------------------------------------------------------------
	// Properties to SET/GET ASE URL, USER and PASSWD
	//----------------------------------------------------------------------------------------------------
	private String _dbmsUrl      = null;
	private String _dbmsUsername = null;
	private String _dbmsPassword = null;
	
	/**
	 * All three are set by init; the connection code reads them on every reconnect.
	 */
	public  String getDbmsUrl()      { return _dbmsUrl; }
	public  String getDbmsUsername() { return _dbmsUsername; }
	public  String getDbmsPassword() { return _dbmsPassword; }

	public
	void setDbmsUrl()
	{
		String srvName = _conf.getProperty(PROPKEY_dbms_server, DEFAULT_dbms_server);
		
		if (StringUtil.isNullOrBlank(srvName))
			throw new RuntimeException("Can't find the mandatory property '" + PROPKEY_dbms_server + "'.");

		// A value that already has the JDBC prefix is used as the URL unchanged.
		if (srvName.startsWith("jdbc:sybase:Tds:"))
		{
			_dbmsUrl = srvName;
			return;
		}

		// Lookup servername in interfaces file
		String hostPortStr = AseUtils.getHostPortFromInterfacesFile(srvName);
		// A server name not found in the interfaces file clears the URL and stops init with a
		// message on how to give the URL directly.
		if (StringUtil.isNullOrBlank(hostPortStr))
		{
			_dbmsUrl = null;
			throw new RuntimeException("Can't find the server name '" + srvName + "' in the interfaces file. "
					+ "If you do not have a interfaces file, you can specify the URL in property: " + PROPKEY_dbms_server + " = " + "jdbc:sybase:Tds:" + "HOSTNAME:PORT");
		}

		// Whatever host and port string the lookup returned is added after the JDBC prefix.
		_dbmsUrl = "jdbc:sybase:Tds:" + hostPortStr;
	}

	public
	void setDbmsUsername()
	{
		String username = _conf.getProperty(PROPKEY_dbms_username, DEFAULT_dbms_username);

		// Null and blank values are both rejected, so the stored username is never blank.
		if (StringUtil.isNullOrBlank(username))
			throw new RuntimeException("Can't find the mandatory property '" + PROPKEY_dbms_username + "'.");

		_dbmsUsername = username;
	}

	public
	void setDbmsPassword()
	{
		String password = _conf.getProperty(PROPKEY_dbms_password, DEFAULT_dbms_password);

		if (StringUtil.isNullOrBlank(password))
			throw new RuntimeException("Can't find the mandatory property '" + PROPKEY_dbms_password + "'.");

		_dbmsPassword = password;
	}
	

}
