/*
 * Samples the server's monSysSQLText table and, optionally, monSysStatement on each getData()
 * call, groups the rows by SPID, KPID and BatchID, and turns each finished batch into an
 * AuditRecordSybStmnt inside a WriterQueueContainer. init() reads the properties and compiles the
 * skip and keep text patterns. onConnect() refuses a connection whose monitoring run values are
 * below the configured minimums. With statement details off, a fresh SpidSqlTextManager is built
 * per call and every batch is sent at once. With them on, the instance manager keeps batches
 * across calls until a statement row, a newer batch or a vanished session shows they are complete.
 * After each read a marker batch is executed and searched for in the next sample, so rows lost to
 * pipe overflow are reported.
 */
package sek.ase.auditor.collectors;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecordSybStmnt;
import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;

public class SybStmntCollector
extends SybAbstractCollector
{
	private static Logger _logger = LogManager.getLogger();

	//------------------------------------------------
	// Properties
	//------------------------------------------------
	public static final String  PROPKEY_skipSqlTextRegex            = SybStmntCollector.class.getSimpleName() + ".skip.sqlText.regex";
	/**
	 * Null means no skip pattern is compiled, so this rule rejects no text.
	 */
	public static final String  DEFAULT_skipSqlTextRegex            = null;

	/**
	 * When set, a batch is kept only if its whole text matches this regex; it is applied after the
	 * skip regex, so a text matching both is still skipped.
	 */
	public static final String  PROPKEY_keepSqlTextRegex            = SybStmntCollector.class.getSimpleName() + ".keep.sqlText.regex";
	public static final String  DEFAULT_keepSqlTextRegex            = null;
	
	/**
	 * Handed to setSleepTimeSec() in init(); the base class uses it between samples.
	 */
	public static final String  PROPKEY_sleepTimeInSeconds          = SybStmntCollector.class.getSimpleName() + ".sleepTime.seconds";
	public static final int     DEFAULT_sleepTimeInSeconds          = 1;

	/**
	 * Only takes effect when getData() also sees isNewConnection() return true; then both
	 * monitoring tables are read through clearTable() before the sample queries.
	 */
	public static final String  PROPKEY_clearMonTablesOnConnect     = SybStmntCollector.class.getSimpleName() + ".clearMonTablesOnConnect";
	public static final boolean DEFAULT_clearMonTablesOnConnect     = false;

	public static final String  PROPKEY_printGetData                = SybStmntCollector.class.getSimpleName() + ".print.getData";
	public static final boolean DEFAULT_printGetData                = false;
	
	/**
	 * Query timeout in seconds, set on both sample statements in getData().
	 */
	public static final String  PROPKEY_sampleJdbcTimeout           = SybStmntCollector.class.getSimpleName() + ".sample.jdbc.timout";
	public static final int     DEFAULT_sampleJdbcTimeout           = 30;
	
	/**
	 * Chooses the getData() path: false reads only monSysSQLText and sends every batch in the same
	 * call; true also reads monSysStatement and holds batches across samples.
	 */
	public static final String  PROPKEY_sampleStatementDetatils     = SybStmntCollector.class.getSimpleName() + ".sample.statement.details";
	public static final boolean DEFAULT_sampleStatementDetatils     = true;
	
	public static final String  PROPKEY_sampleStatementProcName     = SybStmntCollector.class.getSimpleName() + ".sample.statement.procName";
	public static final boolean DEFAULT_sampleStatementProcName     = false;
	
	/**
	 * Read on every getStatisticsMessageAndReset() call rather than once in init().
	 */
	public static final String  PROPKEY_statistics_printSpidSqlTextManagerInfo = SybStmntCollector.class.getSimpleName() + ".statistics.printSpidSqlTextManagerInfo";
	public static final boolean DEFAULT_statistics_printSpidSqlTextManagerInfo = false;
	
	
	//------------------------------------------------
	// Local (Member) Variables
	//------------------------------------------------
	private int _sampleJdbcTimeout             = DEFAULT_sampleJdbcTimeout;
	/**
	 * These fields start from the defaults and are overwritten by init().
	 */
	private boolean _sampleStatementDetails    = DEFAULT_sampleStatementDetatils;
	private boolean _clearMonTablesOnConnect   = DEFAULT_clearMonTablesOnConnect;
	private boolean _printGetData              = DEFAULT_printGetData;
	private String  _skipSqlTextRegex          = DEFAULT_skipSqlTextRegex;
	private String  _keepSqlTextRegex          = DEFAULT_keepSqlTextRegex;
	/**
	 * Compiled from the null defaults here, so both patterns are null until init() recompiles them
	 * from the configuration.
	 */
	private Pattern _skipSqlTextPattern        = _skipSqlTextRegex == null ? null : Pattern.compile(_skipSqlTextRegex);
	private Pattern _keepSqlTextPattern        = _keepSqlTextRegex == null ? null : Pattern.compile(_keepSqlTextRegex);
	/**
	 * _totalSqlTextSkipCount grows by one for each batch includeSqlText() rejects.
	 * _lastSqlTextSkipCount holds the total at the previous statistics call, so the change over
	 * each interval can be derived.
	 */
	private long    _totalSqlTextSkipCount     = 0;
	private long    _lastSqlTextSkipCount      = 0;
	
	
	//------------------------------------------------
	// Configuration flags
	//------------------------------------------------
	
	public static final String  CFGNAME_aseConfig_enable_monitoring                 = "enable monitoring";
	/**
	 * Each setting has three constants: CFGNAME is the server configuration name, PROPKEY
	 * overrides the minimum in the collector's configuration, and DEFAULT is the minimum used when
	 * no override is set.
	 */
	public static final String  PROPKEY_aseConfig_enable_monitoring                 = SybStmntCollector.class.getSimpleName() + ".ase.config.enable_monitoring";
	public static final int     DEFAULT_aseConfig_enable_monitoring                 = 1;

	public static final String  CFGNAME_aseConfig_sql_text_pipe_active               = "sql text pipe active";
	public static final String  PROPKEY_aseConfig_sql_text_pipe_active               = SybStmntCollector.class.getSimpleName() + ".ase.config.sql_text_pipe_active";
	public static final int     DEFAULT_aseConfig_sql_text_pipe_active               = 1;

	public static final String  CFGNAME_aseConfig_sql_text_pipe_max_messages         = "sql text pipe max messages";
	public static final String  PROPKEY_aseConfig_sql_text_pipe_max_messages         = SybStmntCollector.class.getSimpleName() + ".ase.config.sql_text_pipe_max_messages";
	public static final int     DEFAULT_aseConfig_sql_text_pipe_max_messages         = 1000; 

	public static final String  CFGNAME_aseConfig_statement_pipe_active              = "statement pipe active";
	public static final String  PROPKEY_aseConfig_statement_pipe_active              = SybStmntCollector.class.getSimpleName() + ".ase.config.statement_pipe_active";
	public static final int     DEFAULT_aseConfig_statement_pipe_active              = 1;

	public static final String  CFGNAME_aseConfig_statement_pipe_max_messages        = "statement pipe max messages";
	public static final String  PROPKEY_aseConfig_statement_pipe_max_messages        = SybStmntCollector.class.getSimpleName() + ".ase.config.statement_pipe_max_messages";
	public static final int     DEFAULT_aseConfig_statement_pipe_max_messages        = 10000; 

	/**
	 * This setting and the next one are only warned about in checkAseMonitoringConfig(); a low
	 * value never refuses the connection.
	 */
	public static final String  CFGNAME_aseConfig_statement_statistics_active        = "statement statistics active";
	public static final String  PROPKEY_aseConfig_statement_statistics_active        = SybStmntCollector.class.getSimpleName() + ".ase.config.statement_statistics_active";
	public static final int     DEFAULT_aseConfig_statement_statistics_active        = 1;

	public static final String  CFGNAME_aseConfig_per_object_statistics_active       = "per object statistics active";
	public static final String  PROPKEY_aseConfig_per_object_statistics_active       = SybStmntCollector.class.getSimpleName() + ".ase.config.per_object_statistics_active";
	public static final int     DEFAULT_aseConfig_per_object_statistics_active       = 1;

	/** Keeps SQL Text and Statement records between samples */
	private SpidSqlTextManager _instanceSpidSqlTextManager = new SpidSqlTextManager();

	
	//------------------------------------------------
	// MdaCheckMarker
	//------------------------------------------------
	/** This is a helper class where we create a marker that will be inserted into 'monSysSQLText', 'monSysStatement' 
	 * This marker will be used to check that rows in any of the above tables was not discarded due to MessagePipe overflow
	 * <p>
	 * If the marker can't be found in the next sample, the configured pipe size
	 * ('sql text pipe max messages' or 'statement pipe max messages') might not be large enough.
	 * <p>
	 * This check is made in "getData()", after reading from 'monSysSQLText' and 'monSysStatement'
	 */
	private static class MdaCheckMarker
	{
		/**
		 * _sqlMarker is the exact text that was executed. _spid, _kpid and _batchId are filled in
		 * when that text is read back from monSysSQLText, and are then used to find the marker's
		 * rows in monSysStatement.
		 */
		String _sqlMarker;
		int _spid;
		int _kpid;
		int _batchId;
		
		@Override
		public String toString()
		{
			return "MdaCheckMarker [spid=" + _spid + ", kpid=" + _kpid + ", batchId=" + _batchId + ", sqlMarker='" + _sqlMarker + "']";
		}
	}
	/** The SQL Marker sent in the previous getData(), or null if none was sent */
	private MdaCheckMarker _mdaCheckMarker;

	
	//------------------------------------------------
	// Methods
	//------------------------------------------------
	
	@Override
	public void init(Configuration config) throws Exception
	{
		super.init(config);

		// Init Properties
		_sampleJdbcTimeout           = getConfig().getIntProperty    (PROPKEY_sampleJdbcTimeout          , DEFAULT_sampleJdbcTimeout);
		// The sleep time goes straight to the base class; the other values are cached in fields.
		_sampleStatementDetails      = getConfig().getBooleanProperty(PROPKEY_sampleStatementDetatils    , DEFAULT_sampleStatementDetatils);
		_skipSqlTextRegex            = config.getProperty            (PROPKEY_skipSqlTextRegex           , DEFAULT_skipSqlTextRegex);
		_keepSqlTextRegex            = config.getProperty            (PROPKEY_keepSqlTextRegex           , DEFAULT_keepSqlTextRegex);
		_clearMonTablesOnConnect     = getConfig().getBooleanProperty(PROPKEY_clearMonTablesOnConnect    , DEFAULT_clearMonTablesOnConnect);
		_printGetData                = getConfig().getBooleanProperty(PROPKEY_printGetData               , DEFAULT_printGetData);
		setSleepTimeSec(getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds));

		// compile some patterns
		_skipSqlTextPattern = _skipSqlTextRegex == null ? null : Pattern.compile(_skipSqlTextRegex);
		_keepSqlTextPattern = _keepSqlTextRegex == null ? null : Pattern.compile(_keepSqlTextRegex);
		
		// Test connection
		atInitTestConnection("master");
		
		// Print some configurations
		printConfig();
	}

	@Override
	public void printConfig()
	{
		// The same width is handed to printBaseConfig() so the base-class lines use the same
		// layout.
		int len = 60;
		_logger.info("Configuration for '" + getName() + "', with full class name '" + this.getClass().getName() + "'.");
		_logger.info("                   " + StringUtil.left(PROPKEY_sampleStatementDetatils                     , len) + " = " + _sampleStatementDetails);
		_logger.info("                   " + StringUtil.left(PROPKEY_sampleJdbcTimeout                           , len) + " = " + _sampleJdbcTimeout);
		_logger.info("                   " + StringUtil.left(PROPKEY_skipSqlTextRegex                            , len) + " = " + _skipSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_keepSqlTextRegex                            , len) + " = " + _keepSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_sleepTimeInSeconds                          , len) + " = " + getSleepTimeSec());
		_logger.info("                   " + StringUtil.left(PROPKEY_clearMonTablesOnConnect                     , len) + " = " + _clearMonTablesOnConnect);
		_logger.info("                   " + StringUtil.left(PROPKEY_printGetData                                , len) + " = " + _printGetData);
		printBaseConfig(len);

	}

	@Override
	public void onConnect(Connection conn) 
	throws SQLException
	{
		// An SQLException from the check propagates out of onConnect(), which is how a badly
		// configured server is rejected.
		checkAseMonitoringConfig(conn);
	}
	
	/**
	 * Reads each minimum from the configuration and each current run value from the server through
	 * AseUtils.getAseConfigRunValue(). Five settings are mandatory and collected in doReconfigure;
	 * the last two only log a warning. Example: if 'sql text pipe max messages' runs at 500 and
	 * the minimum is 1000, a warning is logged, the name is added, and after all the info lines an
	 * SQLException naming it is thrown.
	 */
	private void checkAseMonitoringConfig(Connection conn) 
	throws SQLException
	{
		// Configuration from CONFIG FILE
		int cfg_enableMonitoring              = getConfig().getIntProperty(PROPKEY_aseConfig_enable_monitoring               , DEFAULT_aseConfig_enable_monitoring);
		int cfg_sqlTextPipeActive             = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_active            , DEFAULT_aseConfig_sql_text_pipe_active);
		int cfg_sqlTextPipeMaxMessages        = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_max_messages      , DEFAULT_aseConfig_sql_text_pipe_max_messages);
		int cfg_statementPipeActive           = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_active           , DEFAULT_aseConfig_statement_pipe_active);
		int cfg_statementPipeMaxMessages      = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_max_messages     , DEFAULT_aseConfig_statement_pipe_max_messages);
		int cfg_statementStatisticsActive     = getConfig().getIntProperty(PROPKEY_aseConfig_statement_statistics_active     , DEFAULT_aseConfig_statement_statistics_active);
		int cfg_perObjectStatisticsActive     = getConfig().getIntProperty(PROPKEY_aseConfig_per_object_statistics_active    , DEFAULT_aseConfig_per_object_statistics_active);
		
		// Configuration from ASE
		int ase_enableMonitoring              = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_enable_monitoring);
		int ase_sqlTextPipeActive             = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_active);
		int ase_sqlTextPipeMaxMessages        = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_max_messages);
		int ase_statementPipeActive           = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_active);
		int ase_statementPipeMaxMessages      = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_max_messages);
		int ase_statementStatisticsActive     = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_statistics_active);
		int ase_perObjectStatisticsActive     = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_per_object_statistics_active);
		
		// Names are only collected here; the exception comes after every check and every info
		// line, so all too-low settings are reported together.
		List<String> doReconfigure = new ArrayList<>();
		
		// The test is strictly less than: a run value of 1 against a minimum of 1 passes, and so
		// does any value above it.
		if (ase_enableMonitoring < cfg_enableMonitoring)
		{
			doReconfigure.add(CFGNAME_aseConfig_enable_monitoring);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_enable_monitoring + "' is lower "
					+ "(currently=" + ase_enableMonitoring + ") than the suggested value '" + cfg_enableMonitoring + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_enable_monitoring + "', " + cfg_enableMonitoring + "");
		}
		if (ase_sqlTextPipeActive < cfg_sqlTextPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_active + "' is lower "
					+ "(currently=" + ase_sqlTextPipeActive + ") than the suggested value '" + cfg_sqlTextPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_active + "', " + cfg_sqlTextPipeActive + "");
		}
		if (ase_sqlTextPipeMaxMessages < cfg_sqlTextPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "' is lower "
					+ "(currently=" + ase_sqlTextPipeMaxMessages + ") than the suggested value '" + cfg_sqlTextPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "', " + cfg_sqlTextPipeMaxMessages + "");
		}
		if (ase_statementPipeActive < cfg_statementPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_active + "' is lower "
					+ "(currently=" + ase_statementPipeActive + ") than the suggested value '" + cfg_statementPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_active + "', " + cfg_statementPipeActive + "");
		}
		if (ase_statementPipeMaxMessages < cfg_statementPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_max_messages + "' is lower "
					+ "(currently=" + ase_statementPipeMaxMessages + ") than the suggested value '" + cfg_statementPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_max_messages + "', " + cfg_statementPipeMaxMessages + "");
		}
		// Not added to doReconfigure, so this setting alone never fails the connection.
		if (ase_statementStatisticsActive < cfg_statementStatisticsActive)
		{
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_statistics_active + "' is lower "
					+ "(currently=" + ase_statementStatisticsActive + ") than the NOT mandatory and suggested value '" + cfg_statementStatisticsActive + "'. "
					+ "Consider Execeute: sp_configure '" + CFGNAME_aseConfig_statement_statistics_active + "', " + cfg_statementStatisticsActive + "");
		}
		if (ase_perObjectStatisticsActive < cfg_perObjectStatisticsActive)
		{
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_per_object_statistics_active + "' is lower "
					+ "(currently=" + ase_perObjectStatisticsActive + ") than the NOT mandatory and suggested value '" + cfg_perObjectStatisticsActive + "'. "
					+ "Consider Execeute: sp_configure '" + CFGNAME_aseConfig_per_object_statistics_active + "', " + cfg_perObjectStatisticsActive + "");
		}

		// PRINT a "nice" info message
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_enable_monitoring         , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_enableMonitoring + "", 7) + " Smallest Recommended value: " + cfg_enableMonitoring);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_active      , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_sqlTextPipeActive + "", 7) + " Smallest Recommended value: " + cfg_sqlTextPipeActive);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_max_messages, 30, "'") + " RunValue is set to: " + StringUtil.left(ase_sqlTextPipeMaxMessages + "", 7) + " Smallest Recommended value: " + cfg_sqlTextPipeMaxMessages);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_active     , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_statementPipeActive + "", 7) + " Smallest Recommended value: " + cfg_statementPipeActive);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_max_messages, 30, "'") + " RunValue is set to: " + StringUtil.left(ase_statementPipeMaxMessages + "", 7) + " Smallest Recommended value: " + cfg_statementPipeMaxMessages);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_statistics_active, 30, "'") + " RunValue is set to: " + StringUtil.left(ase_statementStatisticsActive + "", 7) + " Non-Mandatory Recommended value: " + cfg_statementStatisticsActive);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_per_object_statistics_active, 30, "'") + " RunValue is set to: " + StringUtil.left(ase_perObjectStatisticsActive + "", 7) + " Non-Mandatory Recommended value: " + cfg_perObjectStatisticsActive);

		// If any mandatory configuration is too low, refuse the connection
		if(!doReconfigure.isEmpty())
			throw new SQLException("ASE Configuration " + StringUtil.toCommaStrQuoted("'", doReconfigure) + " needs to be increased.");
	}


	/**
	 * Reads 'monSysSQLText' (and, when statement details are sampled, 'monSysStatement'),
	 * merges the rows per SPID/KPID/BatchID and returns the resulting audit records.
	 */
	@Override
	protected WriterQueueContainer getData() 
	throws SQLException, InterruptedException
	{
		// Intermediate debug printout
		if (_printGetData)
			_logger.info("------------------------------------ " + getName() + "::getData()");
		if (_logger.isDebugEnabled())
			_logger.debug("------------------------------------ " + getName() + "::getData()");

		// This one connection serves every query, the marker and the SybSysProcessesCache lookups
		// in this sample.
		Connection conn = getConnection("master");
		
		/*---------------------------------------------------
		 * Prepare some of the WriterQueueContainer Header information
		 */
		WriterQueueContainer.HeaderInfo headerInfo = new WriterQueueContainer.HeaderInfo(
				new Timestamp(System.currentTimeMillis()),
				getAseServerName(), 
				getAseHostName());
		// The header timestamp is taken when the sample starts, before any table is read.
		WriterQueueContainer container = new WriterQueueContainer(headerInfo);

		
		/*---------------------------------------------------
		 * Check if we got a new connection
		 *   then CLEAN/Discard data from monSysSQLText and monSysStatement
		 */
		if (_clearMonTablesOnConnect && isNewConnection())
		{
			// clearTable() only runs a count(*) and logs the result; it issues no delete. It runs
			// before the sample queries below.
			clearTable(conn, "monSysSQLText");
			clearTable(conn, "monSysStatement");
		}
		

		
		/*---------------------------------------------------
		 * Get MDA SQL Text ASE Tables
		 */
		SpidSqlTextManager localSpidSqlTextManager = null;
		// On the text-only path a new manager is built per call, so nothing is kept between
		// samples and every batch read now is sent now.
		if ( ! _sampleStatementDetails )
		{
			localSpidSqlTextManager = new SpidSqlTextManager();
		}
		
		// ServerLogin is resolved on the server with suser_name(). The query has no order by, so
		// text pieces are appended in the order the rows arrive.
		String sql = ""
				+ "select \n"
				+ "     SPID \n"
				+ "    ,KPID \n"
				+ "    ,ServerLogin = suser_name(ServerUserID) \n"
				+ "    ,BatchID \n"
				+ "    ,SequenceInBatch \n"
				+ "    ,SQLText \n"
				+ "from master.dbo.monSysSQLText \n"
				+ "";

		// sqlMarkerWasFound becomes true when the text sent by the previous sample's
		// sendSqlMarker() is read back.
		boolean sqlMarkerWasFound = false;
		int sqlTextRowCount = 0;
		
		try (Statement textStmnt = conn.createStatement())
		{
			// Seconds; a query that runs longer fails with an SQLException that leaves getData().
			textStmnt.setQueryTimeout(_sampleJdbcTimeout);

			try (ResultSet rs = textStmnt.executeQuery(sql))
			{
				while (rs.next())
				{
					sqlTextRowCount++;
					int    SPID             = rs.getInt   (1);
					int    KPID             = rs.getInt   (2);
					String ServerLogin      = rs.getString(3);
					int    BatchID          = rs.getInt   (4);
					int    SequenceInBatch  = rs.getInt   (5);
					String SQLText          = rs.getString(6);

					// Nulls become empty strings so the login filter, the marker equals() and the
					// text appending never see null.
					if (ServerLogin == null)
						ServerLogin = "";

					if (SQLText == null)
						SQLText = "";

					// Check if it's the previously sent SQL Marker
					if (_mdaCheckMarker != null && _mdaCheckMarker._sqlMarker != null && _mdaCheckMarker._sqlMarker.equals(SQLText))
					{
						// The marker is checked before the login filter, so it is detected even
						// when its login is excluded. Its SPID, KPID and BatchID are kept to match
						// monSysStatement rows below.
						sqlMarkerWasFound = true;
						_mdaCheckMarker._spid    = SPID;
						_mdaCheckMarker._kpid    = KPID;
						_mdaCheckMarker._batchId = BatchID;
					}
					

					// discard rows for certain "user names"
					if ( ! includeLoginName(ServerLogin) )
						continue;

					
					//----------------- Add row to the spidSqlTextManager
					if (_sampleStatementDetails == false)
					{
						// The text-only path fills the per-call manager; the branch below fills
						// the manager kept across samples.
						localSpidSqlTextManager .addSqlText(SPID, KPID, BatchID, SequenceInBatch, SQLText, ServerLogin);
					}
					else
					{
						_instanceSpidSqlTextManager .addSqlText(SPID, KPID, BatchID, SequenceInBatch, SQLText, ServerLogin);
					}
				}
			}
		}

		if (_logger.isDebugEnabled())
			_logger.debug("SQL Marker Info[monSysSQLText]: sqlMarkerWasFound=" + sqlMarkerWasFound + ", _mdaCheckMarker=" + _mdaCheckMarker);

		// When the marker was not read back, the warning is logged and the marker is cleared. The
		// monSysStatement check below needs a non-null marker, so it is skipped for this sample
		// too.
		if (_mdaCheckMarker != null && sqlMarkerWasFound == false)
		{
			_logger.warn("When checking for 'SQL Marker[monSysSQLText]' previously sent... it wasn't found in 'monSysSQLText'. Searched for SQL Marker Text '" + _mdaCheckMarker._sqlMarker + "'. "
				+ "Consider to increase ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "'.");
			_mdaCheckMarker = null;
		}

		// The new marker is sent after the read above and before the batches are processed, so the
		// next sample can look for it.
		if (_sampleStatementDetails == false)
		{
			// Process all added entries... and send them to the writer
			// but first of all send a "marker"
			sendSqlMarker(conn);

			// Every batch in this call's manager that passes the program-name and text filters is
			// sent; rejected or sent, nothing is kept for the next call.
			for (SpidEntry spidEntry : localSpidSqlTextManager._spidMap.values())
			{
				for (BatchIdEntry batchEntry : spidEntry._batchIdMap.values())
				{
					// discard rows for certain "program names"
					if ( ! includeProgramName(conn, batchEntry._spid, batchEntry._kpid) )
						continue;

					// Get possibly Dynamic SQL
					String sqlText = batchEntry.getSqlText(); 

					// discard rows for certain "sql text"
					if ( ! includeSqlText(conn, sqlText) )
						continue;
					
					
					//------------------------------------------------------------------------
					// set properties on the container entry
					AuditRecordSybStmnt auditRecord = new AuditRecordSybStmnt();
					// The statement list is null because monSysStatement is not read on this path.
					auditRecord.setSqlTextEntry(batchEntry._spid, batchEntry._kpid, batchEntry._batchId, batchEntry.getServerLogin(), sqlText, null);
					// Process details are looked up per batch by SPID and KPID in the shared
					// SybSysProcessesCache.
					auditRecord.setSybSysProcessesEntry( SybSysProcessesCache.getInstance().getRecord(conn, batchEntry._spid, batchEntry._kpid) );
					
					
					//------------------------------------------------------------------------
					// Add Record Entry
					container.add(auditRecord);
				} // end: loop: BatchIdEntry
			} // end: loop: SpidEntry
			
			// Return if we only wants the "SQL Text" and get out of here
			return container;
		}
	
		
		
		
		/*---------------------------------------------------
		 * Get MDA Statement ASE Table
		 */
		sql = AuditRecordSybStmnt.MonSqlStatementEntry.getSql();

		// Set when a statement row carries the SPID, KPID and BatchID captured for the marker from
		// monSysSQLText.
		boolean statementMarkerWasFound = false;
		int statementRowCount = 0;

		try (Statement statementStmnt = conn.createStatement())
		{
			statementStmnt.setQueryTimeout(_sampleJdbcTimeout);

			try (ResultSet rs = statementStmnt.executeQuery(sql))
			{
				while (rs.next())
				{
					statementRowCount++;
					// Each row is built by MonSqlStatementEntry from the result set.
					// addStatementRecord() drops rows whose SPID has no entry, whose KPID differs,
					// or whose BatchID is unknown, because statement rows never create entries.
					AuditRecordSybStmnt.MonSqlStatementEntry row = new AuditRecordSybStmnt.MonSqlStatementEntry(rs);
					
					
					// Check if it's the previously sent SQL Marker
					if (_mdaCheckMarker != null && _mdaCheckMarker._sqlMarker != null)
					{
						// If the marker was not found in monSysSQLText, _mdaCheckMarker was
						// cleared above and this comparison never runs.
						if (    _mdaCheckMarker._spid    == row.SPID 
							 && _mdaCheckMarker._kpid    == row.KPID
							 && _mdaCheckMarker._batchId == row.BatchID )
						
							statementMarkerWasFound = true;
					}

					// Attach the statement to its SQL Text batch
					_instanceSpidSqlTextManager .addStatementRecord(row.SPID, row.KPID, row.BatchID, row);
				}
			}
		}

		if (_logger.isDebugEnabled())
			_logger.debug("SQL Marker Info[monSysStatement]: statementMarkerWasFound=" + statementMarkerWasFound + ", _mdaCheckMarker=" + _mdaCheckMarker);

		// The marker is not cleared here; the sendSqlMarker() call that follows replaces its text
		// before the next sample.
		if (_mdaCheckMarker != null && statementMarkerWasFound == false)
		{
			_logger.warn("When checking for 'SQL Marker[monSysStatement]' previously sent... it wasn't found in 'monSysStatement'. Searched for SQL Marker [SPID, KPID, BatchID] '" + _mdaCheckMarker + "'. "
					+ "Consider to increase ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_max_messages + "'.");
		}
		
		// Send new "marker"
		sendSqlMarker(conn);
		
		
		
		/*---------------------------------------------------
		 * Merge the information and create the AuditRecord
		 */
		for (SpidEntry spidEntry : _instanceSpidSqlTextManager._spidMap.values())
		{
			// This pass covers batches carried over from earlier samples as well as those read
			// now, all held in the instance manager.
			for (BatchIdEntry batchEntry : spidEntry._batchIdMap.values())
			{
				// discard rows for certain "program names"
				if ( ! includeProgramName(conn, batchEntry._spid, batchEntry._kpid) )
				{
					// A filtered batch is marked so processMarkedForRemoval() drops it and it is
					// not checked again in later samples.
					batchEntry.doMarkForRemoval();
					continue;
				}

				// Get possibly Dynamic SQL
				String sqlText = batchEntry.getSqlText(); 

				// discard rows for certain "sql text"
				if ( ! includeSqlText(conn, sqlText) )
				{
					batchEntry.doMarkForRemoval();
					continue;
				}
				
				
				// Three reasons to send. Example: SPID 12 holds batches 5 and 6, so _maxBatchId is
				// 6. Batch 5 is sent because a later batch exists. Batch 6 waits unless a
				// statement row set its OK flag or SPID 12 with its KPID no longer exists.
				boolean doSend = false;

				// send the row if BatchId is smaller than max BatchId in this SPID
				if (batchEntry._batchId < spidEntry._maxBatchId)
					doSend = true;
				
				// send the row if the statement records says it's complete
				if (doSend || batchEntry.isOkToSend())
				{
					doSend = true;
				}
				
				// send the row if the SPID no longer exists
				if (!SybSysProcessesCache.getInstance().exists(conn, batchEntry._spid, batchEntry._kpid))
				{
					// The session is gone, so no further rows for this batch can arrive.
					doSend = true;
				}

				// A batch that is not sent stays unmarked in the manager and is checked again next
				// sample, with any newly attached statement rows.
				if (doSend)
				{
					//------------------------------------------------------------------------
					// set properties on the container entry
					AuditRecordSybStmnt auditRecord = new AuditRecordSybStmnt();
					// The statement list is null when no monSysStatement row was attached to this
					// batch.
					auditRecord.setSqlTextEntry(batchEntry._spid, batchEntry._kpid, batchEntry._batchId, batchEntry.getServerLogin(), sqlText, batchEntry.getStatementRecords());
					auditRecord.setSybSysProcessesEntry( SybSysProcessesCache.getInstance().getRecord(conn, batchEntry._spid, batchEntry._kpid) );

					
					//------------------------------------------------------------------------
					// Add Record Entry
					container.add(auditRecord);
					
					// The batch is only marked here. Removing it inside the loop over values()
					// would break the iteration, and getSqlText() of later batches may still need
					// to find it.
					batchEntry.doMarkForRemoval();
				}
			} // end: loop: BatchIdEntry
		} // end: loop: SpidEntry

		// Remove 'marked' entries from _instanceSpidSqlTextManager
		_instanceSpidSqlTextManager.processMarkedForRemoval();
		
		return container;
	}

	/**
	 * Executes a no-op batch whose text carries a timestamp comment and stores that exact text in
	 * _mdaCheckMarker. The next getData() looks for it in monSysSQLText and then, by the captured
	 * SPID, KPID and BatchID, in monSysStatement.
	 */
	private void sendSqlMarker(Connection conn)
	{
		boolean isEnabled = true;
		if (isEnabled == false)
			return;
		
		// The timestamp makes each marker's text differ from earlier ones, so an old marker still
		// in the table does not match by equals().
		String sqlMarker = "/*SQL-Marker:monSysSQLText: " + new Timestamp(System.currentTimeMillis()) + "*/ declare @dummy int";

		// send SQL Marker so we can check for it in the next sample
		try (Statement stmnt = conn.createStatement())
		{
			stmnt.executeUpdate(sqlMarker);
			// An existing marker object is reused; its SPID, KPID and BatchID are overwritten when
			// the new text is read back in the next sample.
			if (_mdaCheckMarker == null)
				_mdaCheckMarker = new MdaCheckMarker();

			// Mark that we just send this...
			_mdaCheckMarker._sqlMarker = sqlMarker;
		}
		catch (SQLException ex)
		{
			_logger.warn("Problems executing 'MDA Check Marker' using SQL '" + sqlMarker + "'. Caught: " + AseUtils.sqlExceptionOrWarningAllToString(ex));
			// With a null marker the next sample runs neither marker check and logs no
			// missing-marker warnings.
			_mdaCheckMarker = null;
		}
	}

	/**
	 * matches() requires the whole text to match, not a substring. Example: a skip regex
	 * "select.*" rejects "select 1", and a keep regex "sp_who" rejects "exec sp_who". Each
	 * rejection adds one to _totalSqlTextSkipCount; with both patterns null every text is kept.
	 */
	private boolean includeSqlText(Connection conn, String sqlText)
	{
		if ( _skipSqlTextPattern != null )
		{
			if ( _skipSqlTextPattern.matcher(sqlText).matches() )
			{
				_totalSqlTextSkipCount++;
				return false;
			}
		}

		// Reached only when the text was not skipped, so the skip rule wins over the keep rule.
		if ( _keepSqlTextPattern != null )
		{
			if ( ! _keepSqlTextPattern.matcher(sqlText).matches() )
			{
				_totalSqlTextSkipCount++;
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Runs select count(*) on the named monitoring table and logs the count and the elapsed time.
	 * An SQLException is logged, not thrown, so the sample goes on.
	 */
	private void clearTable(Connection conn, String tabName)
	{
		String sql = "select count(*) from master.dbo." + tabName;

		_logger.info("BEGIN: Discarding everything in the transient '" + tabName + "' table in the first sample.");
		long startTime = System.currentTimeMillis();

		try (Statement stmnt = conn.createStatement())
		{
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				int discardCount = 0;
				while(rs.next())
				{
					// count(*) returns a single row, so the loop leaves that row's value.
					discardCount = rs.getInt(1);
				}

				_logger.info("END:   Discarding everything in the transient '" + tabName + "' table in the first sample. discardCount=" + discardCount + ", this took " + TimeUtils.msToTimeStr(System.currentTimeMillis() - startTime) + ".");
			} // end: ResultSet: count
		} // end: Statement
		catch (SQLException ex)
		{
			_logger.error("END:   Discarding everything in the transient '" + tabName + "' table in the first sample FAILED. Caught: Error=" + ex.getErrorCode() + ", Msg='" + ex.getMessage().trim() + "'");
		}
	}

	
	@Override
	protected String getStatisticsMessageAndReset()
	{
		boolean printSpidSqlTextManagerInfo = getConfig().getBooleanProperty(PROPKEY_statistics_printSpidSqlTextManagerInfo, DEFAULT_statistics_printSpidSqlTextManagerInfo);

		// Print info from "SpidSqlTextManager"
		if (printSpidSqlTextManagerInfo && _instanceSpidSqlTextManager != null)
			_logger.info("STATISTICS[" + getName() + "]: DEBUG: printSpidSqlTextManagerInfo: " + _instanceSpidSqlTextManager.toString());

		// The total is copied once, so the delta and the stored value agree. Example: a total of
		// 50 with a last value of 30 appends ", TotalSqlTextSkipCount=50 (20)" and stores 50.
		long tmpTotalSqlTextSkipCount = _totalSqlTextSkipCount;
		long diffTotalSqlTextSkipCount = (tmpTotalSqlTextSkipCount - _lastSqlTextSkipCount);
		_lastSqlTextSkipCount = tmpTotalSqlTextSkipCount;

		// The base message comes first and this collector's counters are appended to it.
		String superMsg = super.getStatisticsMessageAndReset();
		String thisMsg = ", TotalSqlTextSkipCount=" + tmpTotalSqlTextSkipCount + " (" + diffTotalSqlTextSkipCount + ")";
		
		return superMsg + thisMsg;
	}
	

	//----------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	//---- inner classes for SpidSqlTextManager
	//----------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	/** contains a Map of SpidEntry */
	private static class SpidSqlTextManager
	{
		/**
		 * Keyed by SPID only; the KPID lives in each SpidEntry, and a change of KPID is handled
		 * there.
		 */
		private HashMap<Integer, SpidEntry> _spidMap = new HashMap<>();

		/**
		 * A new entry takes the KPID of the first row seen for that SPID.
		 */
		private SpidEntry getSpidEntry(int spid, int kpid)
		{
			SpidEntry spidEntry = _spidMap.get(spid);
			if (spidEntry == null)
			{
				spidEntry = new SpidEntry(spid, kpid);
				_spidMap.put(spid, spidEntry);
			}
			return spidEntry;
		}

		/**
		 * Marked batches are removed first, then SPIDs whose batch map became empty. removeIf on
		 * values() writes through to the HashMap.
		 */
		public void processMarkedForRemoval()
		{
			// Loop SPIDs
			for (SpidEntry spidEntry : _spidMap.values())
			{
				// Loop all BatchId's, and remove those who are Marked for Removal
				spidEntry._batchIdMap.values().removeIf(batchEntry -> batchEntry.isMarkedForRemoval());
			}
			
			// Loop SPIDs, remove those whose batchIdMap became empty in the loop above
			_spidMap.values().removeIf( spidEntry -> spidEntry._batchIdMap.isEmpty());
		}

		/**
		 * Returns the batch the row was attached to, or null when the row was dropped; it never
		 * creates a SpidEntry or BatchIdEntry.
		 */
		public BatchIdEntry addStatementRecord(int spid, int kpid, int batchID, AuditRecordSybStmnt.MonSqlStatementEntry mdaStatement)
		{
			if (mdaStatement == null)
				return null;
			
			SpidEntry spidEntry = _spidMap.get(spid);
			if (spidEntry != null)
			{
				BatchIdEntry batchEntry = spidEntry.getBatchIdEntryOrNull(spid, kpid, batchID);
				if (batchEntry != null)
				{
					batchEntry.addStatementRecord(mdaStatement);
					return batchEntry;
				}
			}
			return null;
		}
		
		/**
		 * Creates the SpidEntry and BatchIdEntry as needed, so every text row gets a home.
		 */
		public void addSqlText(int spid, int kpid, int batchId, int sequenceNum, String sqlText, String serverLogin)
		{
			getSpidEntry(spid, kpid).addSqlText(spid, kpid, batchId, sequenceNum, sqlText, serverLogin);
		}
		
		// debug toString
		@Override
		public String toString()
		{
			// Builds one {...} group per SPID; used only for the statistics log line.
			String str = "";
			String comma = "";
			for (SpidEntry spidEntry : _spidMap.values())
			{
				str += comma + "{spid=" + spidEntry._spid + ", kpid=" + spidEntry._kpid + ", maxBatchId=" + spidEntry._maxBatchId + ", batchIdMap.size()=" + spidEntry._batchIdMap.size() + "}";
				comma = ", ";
			}
			return "SpidSqlTextManager: spidMap.size()=" + _spidMap.size() + ", spidMap=" + str;
		}
	} // end: SpidSqlTextManager

	/** SpidEntry contains a Map of BatchIdEntry */
	private static class SpidEntry
	{
		private int _spid;
		private int _kpid;
		/**
		 * Highest BatchID seen for the current KPID; getData() sends any batch below it.
		 */
		private int _maxBatchId;
		private HashMap<Integer, BatchIdEntry> _batchIdMap = new HashMap<>();

		public SpidEntry(int spid, int kpid)
		{
			_spid = spid;
			_kpid = kpid;
		}

		/** get BatchIdEntry or {@code null} */
		public BatchIdEntry getBatchIdEntryOrNull(int spid, int kpid, int batchId)
		{
			// discard if KPID has CHANGED
			if (kpid != _kpid)
				return null;

			// Lookup only; a missing BatchID gives null and nothing is created.
			return _batchIdMap.get(batchId);
		}

		/** get BatchIdEntry and create one if needed */
		private BatchIdEntry getBatchIdEntry(int spid, int kpid, int batchId)
		{
			// if KPID has CHANGED: then reset all the data
			if (kpid != _kpid)
			{
				// A different KPID for the same SPID resets the entry: any unsent batches of the
				// earlier KPID are discarded here, not sent, and the maximum starts again from 0.
				_batchIdMap.clear();
				_kpid = kpid;
				_maxBatchId = 0;
			}

			// Updated before the lookup. Example: rows for batches 3, 7 and 5 leave _maxBatchId at
			// 7.
			_maxBatchId = Math.max(batchId, _maxBatchId);

			BatchIdEntry batchIdEntry = _batchIdMap.get(batchId);
			if (batchIdEntry == null)
			{
				// The parent reference lets getSqlText() search the other batches of the same
				// SPID.
				batchIdEntry = new BatchIdEntry(this, spid, kpid, batchId);
				_batchIdMap.put(batchId, batchIdEntry);
			}
			
			return batchIdEntry;
		}

		public void addSqlText(int spid, int kpid, int batchId, int sequenceNum, String sqlText, String serverLogin)
		{
			getBatchIdEntry(spid, kpid, batchId).addSqlText(sequenceNum, sqlText, serverLogin);
		}
	}

	/** 
	 * Contains
	 * <ul>
	 *     <li>A StringBuilder with the SQL Text of the batch</li>
	 *     <li>Members: String dynamicSqlName - set when a row starts with 'DYNAMIC_SQL '</li>
	 *     <li>Members: boolean isDynamicSqlPrepare - set when a dynamic SQL row starts with 'create proc '</li>
	 *     <li>Members: boolean isOkToSend - set when a matching statement record says the batch can be sent</li>
	 *     <li>Member:  list of StatementRecords - <code>List&lt;MonSqlStatementEntry&gt;</code></li>
	 * </ul>
	 */
	private static class BatchIdEntry
	{
		private SpidEntry _parent;
		private int       _spid;
		private int       _kpid;
		private int       _batchId;

		private boolean   _markedForRemoval = false;
		/**
		 * Set by addStatementRecord() and never cleared; getData() sends the batch once it is
		 * true.
		 */
		private boolean   _isOkToSend = false;

		/**
		 * _dynamicSqlName holds the whole first row that starts with "DYNAMIC_SQL ", not just a
		 * name.
		 */
		private String    _dynamicSqlName;     // if "DYNAMIC_SQL " is encountered
		private String    _dynamicSqlText;     // text after " as " in the "create proc " row
		private boolean   _isDynamicSqlPrepare = false;
		private StringBuilder _sqlText         = new StringBuilder();
		private String    _srvLogin            = "";
		
		/**
		 * Created on the first statement row, so getStatementRecords() returns null until one is
		 * attached.
		 */
		private List<AuditRecordSybStmnt.MonSqlStatementEntry> _mdaStatements;
		
		public BatchIdEntry(SpidEntry spidEntry, int spid, int kpid, int batchId)
		{
			_parent  = spidEntry;
			_spid    = spid;
			_kpid    = kpid;
			_batchId = batchId;
		}

		public boolean isOkToSend()
		{
			return _isOkToSend;
		}

		public void doMarkForRemoval()
		{
			_markedForRemoval = true;
		}

		public boolean isMarkedForRemoval()
		{
			return _markedForRemoval;
		}
		
		public void addStatementRecord(AuditRecordSybStmnt.MonSqlStatementEntry mdaStatement)
		{
			if (_mdaStatements == null)
				_mdaStatements = new ArrayList<>();
	
			// Every attached row is kept, including rows that do not set the OK flag.
			_mdaStatements.add(mdaStatement);
			
			// Mark as OK to send when the statement has a SsqlId or is statement number 0
			if (mdaStatement.SsqlId != 0)
				_isOkToSend = true;

			if (mdaStatement.StatementNumber == 0)
				_isOkToSend = true;
		}
		
		public List<AuditRecordSybStmnt.MonSqlStatementEntry> getStatementRecords()
		{
			return _mdaStatements;
		}

		public boolean isDynamicSql()
		{
			return _dynamicSqlName != null;
		}

		/**
		 * Example: a row "DYNAMIC_SQL dyn1" sets the name. A row "create proc dyn1 as select *
		 * from t" marks a prepare and extracts "select * from t". A later row with sequence 2, "
		 * where id = 1", is appended to the extracted text. Every row is also appended to
		 * _sqlText.
		 */
		public void addSqlText(int sequenceNum, String sqlText, String serverLogin)
		{
			if (sqlText == null)
				return;
			
			// This prefix check is case sensitive, while "create proc " and " as " are matched
			// ignoring case.
			if (sqlText.startsWith("DYNAMIC_SQL "))
			{
				_dynamicSqlName = sqlText;
			}
			// Only the first " as " in the row is used to split off the text.
			if ( (_dynamicSqlName != null) && StringUtils.startsWithIgnoreCase(sqlText, "create proc ") )
			{
				_isDynamicSqlPrepare = true;
				int startPos = StringUtils.indexOfIgnoreCase(sqlText, " as ");
				if ( startPos != -1)
				{
					startPos += " as ".length();
					_dynamicSqlText = sqlText.substring(startPos);
				}
			}
			
			// Once a prepare is seen, every later row with a sequence number above 1 is appended to
			// the extracted text. If " as " was not found, the text starts with the first such row.
			else if (_isDynamicSqlPrepare && sequenceNum > 1)
			{
				if (_dynamicSqlText == null)
					_dynamicSqlText = sqlText;
				else
					_dynamicSqlText += sqlText;
			}

			_sqlText.append(sqlText);
			// The login of the last added row is the one kept for the batch.
			_srvLogin = serverLogin;
		}
		
		/**
		 * For a batch that names dynamic SQL but holds no prepare, the other batches of the same
		 * SPID are searched for a prepare with an identical name row, and that prepare's text is
		 * returned with a prefix. The first match in HashMap order wins. Once the prepare batch
		 * has been removed, the batch returns its own text.
		 */
		public String getSqlText()
		{
			if (_dynamicSqlName != null && _isDynamicSqlPrepare == false)
			{
				for (BatchIdEntry be : _parent._batchIdMap.values())
				{
					if (be._isDynamicSqlPrepare && _dynamicSqlName.equals(be._dynamicSqlName))
					{
						if (be._dynamicSqlText != null)
							return "/* DYNAMIC-SQL: */ " + be._dynamicSqlText;
						else
							return "/* DYNAMIC-SQL: */ " + be._sqlText.toString();
					}
				}
			}
			
			return _sqlText.toString();
		}
		
		public String getServerLogin()
		{
			return _srvLogin;
		}
	} // end: BatchIdEntry

}
