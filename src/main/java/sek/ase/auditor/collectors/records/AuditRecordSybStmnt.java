/*
 * Holds one SQL batch of a session and writes it as JSON. setSqlTextEntry takes the batch's
 * identifiers, login and text, plus an optional list of its statement rows. createJsonForRecord
 * writes the scalars as fields and the list as a "statements" array. MonSqlStatementEntry reads
 * one row of the select that its getSql builds; the procedure-name column is included only when
 * the configuration asks for it. Its public fields are serialized through the generator's codec,
 * so a generator without a codec cannot write the statements.
 */
package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import sek.ase.auditor.collectors.SybStmntCollector;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.TimeUtils;

/**
 * One SQL batch that a session executed, from monSysSQLText, with its statements from
 * monSysStatement when those are sampled.
 */
public class AuditRecordSybStmnt
extends AuditRecord
{
	private int    _spid;
	private int    _kpid;
	private int    _batchId;
	private String _serverLogin;
	private String _sqlText;
	private List<MonSqlStatementEntry> _statementRecords;

	/** statementRecords may be null: then the statements are not sampled. */
	public void setSqlTextEntry(int spid, int kpid, int batchId, String serverLogin, String sqlText, List<MonSqlStatementEntry> statementRecords)
	{
		_spid             = spid;
		_kpid             = kpid;
		_batchId          = batchId;
		_serverLogin      = serverLogin;
		_sqlText          = sqlText;
		_statementRecords = statementRecords;
	}

	@Override
	public boolean isEmpty()
	{
		// Only the text decides emptiness: until setSqlTextEntry gives non-null text, the record
		// counts as empty whatever the other fields hold.
		return _sqlText == null;
	}

	@Override
	protected void createJsonForRecord(JsonGenerator gen)
	throws IOException
	{
		gen.writeNumberField("spid"       , _spid);
		gen.writeNumberField("kpid"       , _kpid);
		gen.writeNumberField("batchId"    , _batchId);
		gen.writeStringField("serverLogin", _serverLogin);
		gen.writeStringField("sqlText"    , _sqlText);
		// A null list leaves the field out; an empty list writes an empty array. The list goes
		// through writeObjectField, which needs the generator's codec.
		if (_statementRecords != null)
			gen.writeObjectField("statements", _statementRecords);
	}

	/**
	 * A row of master.dbo.monSysStatement. The public fields are named as its columns, and are
	 * written to the JSON as they are; the times as ISO 8601 strings.
	 */
	public static class MonSqlStatementEntry
	{
		public int       SPID;
		public int       KPID;
		public int       DBID;
		public String    DBName;
		public int       ProcedureID;
		public String    ProcName;
		public int       BatchID;
		public int       LineNumber;
		public int       StatementNumber;
		public int       SsqlId;
		public String    StartTime;
		public String    EndTime;
		public int       CpuTime;
		public int       WaitTime;
		public int       LogicalReads;
		public int       PhysicalReads;
		public int       RowsAffected;
		public int       ErrorStatus;

		/** The select that the constructor reads a row of; with the procedure's name when SybStmntCollector.sample.statement.procName is true. */
		public static String getSql()
		{
			// The configuration is read on every call, so the select follows the property's
			// current value.
			boolean procName = Configuration.getCombinedConfiguration().getBooleanProperty(SybStmntCollector.PROPKEY_sampleStatementProcName, SybStmntCollector.DEFAULT_sampleStatementProcName);

			return "select SPID, KPID, DBID, DBName, ProcedureID, BatchID, LineNumber, StatementNumber, SsqlId, StartTime, EndTime, "
				+ "CpuTime, WaitTime, LogicalReads, PhysicalReads, RowsAffected, ErrorStatus"
				+ (procName ? ", object_name(ProcedureID, DBID) as ProcName" : "")
				+ " from master.dbo.monSysStatement";
		}

		/**
		 * Columns are read by name, so their order in the select does not matter, but every named
		 * column must be in it.
		 */
		public MonSqlStatementEntry(ResultSet rs)
		throws SQLException
		{
			SPID            = rs.getInt      ("SPID");
			KPID            = rs.getInt      ("KPID");
			DBID            = rs.getInt      ("DBID");
			DBName          = rs.getString   ("DBName");
			ProcedureID     = rs.getInt      ("ProcedureID");
			BatchID         = rs.getInt      ("BatchID");
			LineNumber      = rs.getInt      ("LineNumber");
			StatementNumber = rs.getInt      ("StatementNumber");
			SsqlId          = rs.getInt      ("SsqlId");
			// A null timestamp gives a null string, written to the JSON as is.
			StartTime       = TimeUtils.toStringIso8601(rs.getTimestamp("StartTime"));
			EndTime         = TimeUtils.toStringIso8601(rs.getTimestamp("EndTime"));
			CpuTime         = rs.getInt      ("CpuTime");
			WaitTime        = rs.getInt      ("WaitTime");
			LogicalReads    = rs.getInt      ("LogicalReads");
			PhysicalReads   = rs.getInt      ("PhysicalReads");
			RowsAffected    = rs.getInt      ("RowsAffected");
			ErrorStatus     = rs.getInt      ("ErrorStatus");
			// getSql always selects 17 columns; an 18th exists only when getSql added ProcName,
			// otherwise ProcName stays null.
			if (rs.getMetaData().getColumnCount() > 17)
				ProcName    = rs.getString   ("ProcName");
		}
	}
}
