/*
 * Runs SybStmntCollector against the ASE stub and checks what a sample gives: one record per
 * batch, with that batch's statement rows when statement details are on, filtered by the skip,
 * keep and program-name regexes. Each test builds its own Configuration with conf(), calls init,
 * and takes a first sample. It then runs SQL on sessions of its own and samples again. Other tests
 * cover init: a server setting lower than the configured one, clearing the tables at connect, and
 * a failed first connection.
 */
package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sek.ase.auditor.utils.Configuration;

class SybStmntCollectorTest
{
	private static Configuration _conf;

	@BeforeAll
	static void startAseStub()
	throws Exception
	{
		_conf = AseStubSupport.startAseStub();
	}

	/**
	 * Copies the shared configuration so that the keys one test sets never reach another test.
	 */
	private static Configuration conf(String... keyValues)
	{
		Configuration conf = new Configuration();
		conf.putAll(_conf);
		// Reads keyValues as key, value pairs; an odd trailing key has no value and is ignored,
		// e.g. conf("a", "b", "c") sets only a=b.
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			conf.setProperty(keyValues[i], keyValues[i + 1]);
		return conf;
	}

	/** The JSON of each record that one sample of the collector gives */
	private static List<JsonNode> sample(SybStmntCollector collector)
	throws Exception
	{
		List<JsonNode> list = new ArrayList<>();
		for (var record : collector.getData().getRecords())
			list.add(AseStubSupport.json(record));
		return list;
	}

	private static JsonNode withText(List<JsonNode> records, String sqlText)
	{
		// Gives null when no record has exactly that text, so a missing batch fails at its first
		// get, or at the explicit null check below.
		return records.stream().filter(r -> r.get("sqlText").asText().equals(sqlText)).findFirst().orElse(null);
	}

	@Test
	void statementDetailsGiveARecordPerBatchWithItsStatementsAndResolveDynamicSql()
	throws Exception
	{
		SybStmntCollector collector = new SybStmntCollector();
		collector.init(conf(SybStmntCollector.PROPKEY_skipSqlTextRegex, "(?s).*secret.*"));
		sample(collector); // the first sample sends its SQL marker

		// With DYNAMIC_PREPARE=true the stub driver records a prepare as its own batch "create
		// proc dynN as <text>". It records each execute of that statement as "DYNAMIC_SQL dynN: ".
		try (Connection conn = AseStubSupport.session("DYNAMIC_PREPARE", "true"); Statement stmnt = conn.createStatement())
		{
			stmnt.executeQuery("select name from master.dbo.syslogins").close();
			stmnt.executeQuery("select 'secret' as x").close();
			try (PreparedStatement prepared = conn.prepareStatement("select name from master.dbo.sysdatabases where dbid = ?"))
			{
				prepared.setInt(1, 2);
				prepared.executeQuery().close();
			}

			List<JsonNode> records = sample(collector);

			JsonNode batch = withText(records, "select name from master.dbo.syslogins");
			assertEquals("sa", batch.get("serverLogin").asText());
			assertEquals("isql", batch.get("sysProcessesInfo").get("programName").asText());
			assertEquals("sa_role, sso_role, oper_role", batch.get("sysProcessesInfo").get("roleNames").asText());
			// A record's batchId and the BatchID of its statement rows must match, which shows the
			// SQL text and the statement rows of a batch were paired.
			assertEquals(batch.get("batchId").asInt(), batch.get("statements").get(0).get("BatchID").asInt());
			assertEquals("master", batch.get("statements").get(0).get("DBName").asText());
			// Accepts millisecond precision followed by either Z or a ±hh:mm offset.
			assertTrue(batch.get("statements").get(0).get("StartTime").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(Z|[+-]\\d\\d:\\d\\d)"), "StartTime is ISO 8601");

			assertTrue(withText(records, "/* DYNAMIC-SQL: */ select name from master.dbo.sysdatabases where dbid = ?") != null, "the execute reports its prepare's text");
			// The "(?s)" flag in the skip regex lets . match newlines, so the regex matches any
			// text that contains secret anywhere.
			assertFalse(records.stream().anyMatch(r -> r.get("sqlText").asText().contains("secret")), "the skip regex drops the batch");
			assertFalse(records.stream().anyMatch(r -> r.get("sqlText").asText().contains("SQL-Marker")), "the service's own batches are skipped");
		}
	}

	@Test
	void textOnlyGivesEveryBatchReadAtOnce()
	throws Exception
	{
		SybStmntCollector collector = new SybStmntCollector();
		// With statement details off, records come from the SQL text alone and carry no statements
		// array.
		collector.init(conf(SybStmntCollector.PROPKEY_sampleStatementDetatils, "false"));
		sample(collector);

		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			stmnt.executeUpdate("create table t1 (id int)");
			stmnt.executeUpdate("insert into t1 values (1)");

			List<JsonNode> records = sample(collector);

			// Exactly the create and the insert are expected; the collector's own batches must not
			// be among them.
			assertEquals(2, records.size());
			assertTrue(withText(records, "insert into t1 values (1)").get("statements") == null);
		}
	}

	@Test
	void keepRegexAndProgramNameRegexLeaveBatchesOutAndAreCounted()
	throws Exception
	{
		SybStmntCollector collector = new SybStmntCollector();
		// The keep regex lets only texts beginning with insert through, so the create is dropped.
		// The skip-program regex drops the session whose APPLICATIONNAME the stub stores as
		// program_name batch_job_7.
		collector.init(conf(SybStmntCollector.PROPKEY_sampleStatementDetatils, "false",
				SybStmntCollector.PROPKEY_keepSqlTextRegex, "(?s)insert.*",
				SybAbstractCollector.PROPKEY_skipProgramNameRegex, "batch_job.*"));
		sample(collector);
		// Clears the counts left from init and the first sample, so the next message reflects only
		// this test's batches.
		collector.getStatisticsMessageAndReset();

		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement();
		     Connection batchJob = AseStubSupport.session("APPLICATIONNAME", "batch_job_7"); Statement batchStmnt = batchJob.createStatement())
		{
			stmnt.executeUpdate("create table t2 (id int)");
			stmnt.executeUpdate("insert into t2 values (1)");
			batchStmnt.executeUpdate("insert into t2 values (2)");

			List<JsonNode> records = sample(collector);

			assertEquals(1, records.size());
			assertEquals("insert into t2 values (1)", records.get(0).get("sqlText").asText());
			String statistics = collector.getStatisticsMessageAndReset();
			// The program-name skip must show up as batch_job_7=1, and the message must end with "
			// (1)".
			assertTrue(statistics.contains("batch_job_7=1") && statistics.endsWith(" (1)"), statistics);
		}
	}

	@Test
	void aMonitoringValueBelowTheConfiguredOneRefusesTheConnection()
	throws Exception
	{
		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			// Lowers the server's running value to 500. init with the default configuration is
			// then refused, while a configured value of 500 is accepted.
			stmnt.executeUpdate("update master.dbo.syscurconfigs set value = 500 where config = (select config from master.dbo.sysconfigures where name = 'sql text pipe max messages')");
			int collectorSessions = collectorSessions(stmnt);
			Exception ex = assertThrows(Exception.class, () -> new SybStmntCollector().init(conf()));
			// The explanation is on the cause, not on the exception that init throws.
			assertTrue(ex.getCause().getMessage().contains("'sql text pipe max messages' needs to be increased"), ex.getCause().getMessage());
			// Equal session counts before and after show that the refused init closed the session
			// it had opened.
			assertEquals(collectorSessions, collectorSessions(stmnt), "the refused connection is closed");

			// A lower configured value lets it connect
			new SybStmntCollector().init(conf(SybStmntCollector.PROPKEY_aseConfig_sql_text_pipe_max_messages, "500"));
		}
	}

	private static int collectorSessions(Statement stmnt)
	throws SQLException
	{
		// Counts the sessions whose clientname is SybStmntCollector, which the collector's
		// sessions set.
		try (ResultSet rs = stmnt.executeQuery("select count(*) from master.dbo.sysprocesses where clientname = 'SybStmntCollector'"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void clearMonTablesOnConnectDiscardsWhatTheTablesHeld()
	throws Exception
	{
		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			// This batch runs before the collector connects; clearing the tables at connect must
			// leave the first sample with nothing, not even this batch.
			stmnt.executeQuery("select 'before the collector connected' as x").close();

			SybStmntCollector collector = new SybStmntCollector();
			collector.init(conf(SybStmntCollector.PROPKEY_clearMonTablesOnConnect, "true", SybStmntCollector.PROPKEY_sampleStatementDetatils, "false"));

			assertEquals(0, sample(collector).size());
		}
	}

	@Test
	void aFailedFirstConnectionEndsInitOnlyWhenExitIfFirstConnectFailsIsTrue()
	throws Exception
	{
		// Nothing listens on port 1, so the first connection fails. By default init throws; with
		// exitIfFirstConnFails set to false, the same init must return.
		Configuration conf = conf(SybAbstractCollector.PROPKEY_dbms_server, "jdbc:sybase:Tds:localhost:1");

		assertThrows(Exception.class, () -> new SybStmntCollector().init(conf));

		conf.setProperty(SybAbstractCollector.PROPKEY_dbms_exitIfFirstConnFails, "false");
		new SybStmntCollector().init(conf);
	}
}
