/*
 * Polls the sybsecurity database by calling the audit_collector procedure, turns its rows into
 * audit records and returns them in a WriterQueueContainer stamped with the server name, host name
 * and time of the poll. init must run first: it reads the timeout, sleep time and print flag,
 * checks the sybsecurity connection and logs the settings. getData runs the call, walks every
 * result set and update count, and hands each result set to readResultSet. readResultSet builds
 * one record per row with sequence at most 1 and appends the extrainfo of later-sequence rows to
 * the record before them. Records whose spid fails the program-name filter are dropped, and the
 * rest get a sysprocesses entry from the shared SybSysProcessesCache.
 */
package sek.ase.auditor.collectors;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecordSybAudit;
import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.wqs.WriterQueueContainer;

public class SybAuditCollector
	extends SybAbstractCollector
{
	private static Logger _logger = LogManager.getLogger();
	
	/**
	 * Latest eventtime seen in any row. It starts at epoch zero on the first getData call, is
	 * raised only in readResultSet, and keeps its value across calls.
	 */
	private Timestamp _lastEntryTs;

	public static final String PROPKEY_sleepTimeInSeconds = "SybAuditCollector.sleepTime.seconds";
	public static final int    DEFAULT_sleepTimeInSeconds = 10;
	
	/**
	 * The key text is matched exactly as written. Its value is the statement query timeout in
	 * seconds, and the default 300 allows five minutes.
	 */
	public static final String PROPKEY_sampleJdbcTimeout = "SybAuditCollector.sample.jdbc.timout";
	public static final int    DEFAULT_sampleJdbcTimeout = 300;

	public static final String PROPKEY_printGetData = "SybAuditCollector.print.getData";
	public static final boolean DEFAULT_printGetData = false;
	
	private int _sampleJdbcTimeout = DEFAULT_sampleJdbcTimeout;
	private boolean _printGetData  = DEFAULT_printGetData;
	
	@Override
	public void init(Configuration config) 
	throws Exception
	{
		super.init(config);
		
		_sampleJdbcTimeout = getConfig().getIntProperty(PROPKEY_sampleJdbcTimeout, DEFAULT_sampleJdbcTimeout);
		_printGetData      = getConfig().getBooleanProperty(PROPKEY_printGetData, DEFAULT_printGetData);
		setSleepTimeSec(getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds));

		// Checks the sybsecurity connection at start-up, after the properties are read. getData
		// later asks for the connection by the same name.
		atInitTestConnection("sybsecurity");
		
		printConfig();
	}
	
	@Override
	public void printConfig()
	{
		// Key names are left-padded to 60 characters so the printed values line up in one column.
		int len = 60;
		
		_logger.info("Configuration for '" + getName() + "', with full class name '" + getClass().getName() + "'.");
		_logger.info("                   " + StringUtil.left(PROPKEY_sampleJdbcTimeout         , len) + " = " + _sampleJdbcTimeout);
		_logger.info("                   " + StringUtil.left(PROPKEY_sleepTimeInSeconds        , len) + " = " + getSleepTimeSec());
		_logger.info("                   " + StringUtil.left(PROPKEY_printGetData              , len) + " = " + _printGetData);

		printBaseConfig(len);
	}

	@Override
	protected WriterQueueContainer getData() 
	throws SQLException, InterruptedException
	{
		if (_printGetData)
			_logger.info("------------------------------------ " + getName() + "::getData()");

		_logger.debug("------------------------------------ " + getName() + "::getData()");
		
		Connection conn = getConnection("sybsecurity");
		
		// The header time is when this poll started, not the time of any audit event.
		WriterQueueContainer.HeaderInfo headerInfo = new WriterQueueContainer.HeaderInfo(new Timestamp(System.currentTimeMillis()), getAseServerName(), getAseHostName());
		
		final WriterQueueContainer container = new WriterQueueContainer(headerInfo);
		
		List<AuditRecordSybAudit> list = new ArrayList<>(1000);
		
		if (_lastEntryTs == null)
			_lastEntryTs = new Timestamp(0);

		// JDBC escape syntax. The leading ? is the procedure's return status: it is registered as
		// INTEGER out parameter 1 and read only after all results are consumed.
		String sql = "{?=call audit_collector()}";

		try (CallableStatement stmnt = conn.prepareCall(sql))
		{
			SQLWarning sqlw = null;
			ResultSet rs = null;
			int rowsAffected = 0;

			stmnt.setQueryTimeout(_sampleJdbcTimeout); 

			if (_logger.isDebugEnabled())
				_logger.debug("EXECUTING: " + sql);

			boolean hasRs = false;
			if (stmnt instanceof CallableStatement)
			{
				// The out parameter must be registered before execute.
				stmnt.registerOutParameter(1, Types.INTEGER);
				hasRs = stmnt.execute();
			}
			else
			{
				hasRs = stmnt.execute(sql);
			}
			// A true hasRs means a result set; otherwise the update count is read. The loop ends
			// only when there is no result set and the count is -1, JDBC's sign of no more
			// results. For example, after a result set, a false getMoreResults leaves rowsAffected
			// at its old 0, so one more pass reads getUpdateCount, and only a -1 there stops the
			// loop.
			do 
			{
				if(hasRs) 
				{
					rs = stmnt.getResultSet();

					readResultSet(list, rs, sql);
					
					// examine the SQLWarning chain
					sqlw = rs.getWarnings();
					while (sqlw != null)
					{
						_logger.info("SQL Warning: " + AseUtils.sqlExceptionOrWarningSingleToString(sqlw));
						sqlw = sqlw.getNextWarning();
					}
					rs.clearWarnings();
					rs.close();
				} 
				else 
				{
					rowsAffected = stmnt.getUpdateCount();
				}
				hasRs = stmnt.getMoreResults();
	
				_logger.trace("--hasRs="+hasRs + ", rowsAffected="+rowsAffected);
			} 
			while (hasRs || rowsAffected != -1);

			if (stmnt instanceof CallableStatement)
			{
				// A non-zero status is logged, not thrown, so the rows already read are still
				// processed.
				int returnStatus = stmnt.getInt(1);
				if ( returnStatus != 0 )
					_logger.info("Unexpected Return Code of " + returnStatus + " from the SQL '" + sql + "'.");
			}

			// examine the SQLWarning chain
			sqlw = stmnt.getWarnings();
			while (sqlw != null)
			{
				_logger.info("SQL Warning: " + AseUtils.sqlExceptionOrWarningSingleToString(sqlw));
				sqlw = sqlw.getNextWarning();
			}
			stmnt.clearWarnings();
			stmnt.close();
		}
		catch (SQLWarning w)
		{
			_logger.warn("Problems when executing sql: " + sql, w);
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		
		
		// 
		// Now assign SysProcesses record to the AuditRecord and add it to the WriterQueueContainer
		// If program name is not included, we don't need to continue processing that audit-record
		//
		for (AuditRecordSybAudit auditRecord : list)
		{
			// Skip ASE (monitored) Processes that we are not interested in
			if ( ! includeProgramName(conn, auditRecord.getSybAuditEntry().getSpid(), -1) )
			{
				// includeProgramName has already looked the spid up in the sysprocesses cache; a
				// filtered record goes no further.
				continue;
			}
			
			
			// Calculate the real string we have collected in "extrainfo" column
			auditRecord.getSybAuditEntry().normalizeExtraInfo();

			// Get more details about the SPID from "sysprocesses" table
			SybSysProcessesCache.SybSysProcessesEntry sysProcEntry = SybSysProcessesCache.getInstance().getRecord(conn, auditRecord.getSybAuditEntry().getSpid(), -1);
			// This may be null. getRecord returns null when the spid is not cached and the last
			// refresh was within its threshold.
			auditRecord.setSybSysProcessesEntry(sysProcEntry);
			
			// Add record to the "to be sent" Container
			container.add(auditRecord);
		}

		// The container can be empty, for example when no rows came back or every record was
		// filtered out.
		return container;
	}

	/**
	 * Appends records to list and returns the count of rows read, counting rows skipped by the
	 * login filter. It returns 0 when the column count is wrong.
	 */
	private int readResultSet(List<AuditRecordSybAudit> list, ResultSet rs, String sql) 
	throws SQLException
	{
		ResultSetMetaData rsmd = rs.getMetaData();

		// Count Column
		int expectedColCount = 16;
		int actualColCount = rsmd.getColumnCount();
		// The layout must be exactly 16 columns, read by position below. Any other count rejects
		// the whole result set.
		if ( actualColCount != expectedColCount )
		{
			_logger.error("Unexpected Column Count of "+actualColCount+", I was expecting "+expectedColCount+" columns in the ResultSet for SQL=|"+sql+"|.");

			// Empty result; the caller still reads its warnings and closes it
			while (rs.next()) {}
			// Drains the remaining rows without reading them.
			return 0;
		}

		// This is local to one result set. A continuation row at the start of a later result set
		// finds it null and is dropped.
		AuditRecordSybAudit lastAuditRecord = null;
		int rowsRead = 0;
		while (rs.next())
		{
			rowsRead++;

			String event_name  =       rs.getString(1);
			int    event       =       rs.getInt   (2);
			int    eventmod    =       rs.getInt   (3);
			int    spid        =       rs.getInt   (4);
			Timestamp eventtime=       rs.getTimestamp(5);
			int    sequence    =       rs.getInt   (6);
			int    suid        =       rs.getInt   (7);
			int    dbid        =       rs.getInt   (8);
			int    objid       =       rs.getInt   (9);
			// Raw transaction id bytes are rendered as hex text with a 0x prefix.
			String xactid      = StringUtil.bytesToHex("0x", rs.getBytes(10), true);
			String loginname   =       rs.getString(11);
			String dbname      =       rs.getString(12);
			String objname     =       rs.getString(13);
			String objowner    =       rs.getString(14);
			String extrainfo   =       rs.getString(15);
			int    nodeid      =       rs.getInt   (16); // Node ID in cluster environment
			
			// A null eventtime never moves the mark, and an equal time does not replace it.
			if (eventtime != null && eventtime.getTime() > _lastEntryTs.getTime())
				_lastEntryTs = eventtime;

			// Null strings become "", so the record is built with no null text fields.
			if (event_name  == null) event_name  = "";
			if (loginname   == null) loginname   = "";
			if (dbname      == null) dbname      = "";
			if (objname     == null) objname     = "";
			if (objowner    == null) objowner    = "";
			if (extrainfo   == null) extrainfo   = "";

			// skip some stuff
			if ( ! includeLoginName(loginname) )
				continue;

			// Main entry, first PART
			if (sequence <= 1)
			{
				// A row with sequence 0 or 1 starts a new record. Later rows with a higher
				// sequence belong to it.
				AuditRecordSybAudit auditRecord = new AuditRecordSybAudit();
				auditRecord.setSybAuditEntry(event_name, event, eventmod, spid, eventtime, sequence, suid, dbid, objid, xactid, loginname, dbname, objname, objowner, extrainfo, nodeid);
				
				list.add(auditRecord);
				lastAuditRecord = auditRecord;
			}
			// More SQL TEXT Entries
			else
			{
				// A continuation row with no main row before it in this result set is ignored.
				if (lastAuditRecord != null)
				{
					// The sequence number goes with the text. getData calls normalizeExtraInfo on
					// each kept record before sending.
					lastAuditRecord.getSybAuditEntry().addExtraInfo(extrainfo, sequence);
				}
			}
		}
		
		return rowsRead;
	}

}
