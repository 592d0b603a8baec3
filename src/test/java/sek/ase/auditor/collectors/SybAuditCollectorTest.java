/*
 * Checks that SybAuditCollector turns rows of sybsecurity.sysaudits_01 into audit records. The
 * stub server is started, and the collector is pointed at it with a skip-login regex. Audit rows
 * are inserted on a separate session, and one getData call is expected to give one record per
 * event, with continuation rows joined in sequence order and skipped logins left out.
 */
package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueContainer;

class SybAuditCollectorTest
{
	@Test
	void givesOneRecordPerAuditEventWithContinuationRowsJoinedAndSkippedLoginsLeftOut()
	throws Exception
	{
		Configuration conf = AseStubSupport.startAseStub();
		// "probe.*" matches the loginname probe_user of the event-45 row, so that row must give no
		// record.
		conf.setProperty(SybAbstractCollector.PROPKEY_skipLoginNameRegex, "probe.*");
		SybAuditCollector collector = new SybAuditCollector();
		collector.init(conf);

		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			// The three event-92 rows share event, spid and time and are inserted with sequence 1,
			// 3, 2, so the collector has to sort them. The trailing spaces in the pieces supply
			// the single spaces in the joined text checked below.
			stmnt.executeUpdate("insert into sybsecurity.sysaudits_01 (event, eventmod, spid, eventtime, sequence, suid, dbid, loginname, dbname, extrainfo) values "
					+ "(92, 1, 100, '2026-12-15 10:00:00', 1, 1, 1, 'sa', 'master', 'select name '), "
					+ "(92, 1, 100, '2026-12-15 10:00:00', 3, 1, 1, 'sa', 'master', 'where suid = 1'), "
					+ "(92, 1, 100, '2026-12-15 10:00:00', 2, 1, 1, 'sa', 'master', 'from syslogins '), "
					+ "(45, 1, 101, '2026-12-15 10:00:01', 1, 2, 1, 'probe_user', 'master', 'login'), "
					+ "(46, 1, 100, '2026-12-15 10:00:02', 1, 1, 1, 'sa', 'master', 'logout')");
		}

		WriterQueueContainer container = collector.getData();

		// Five rows give two records: the three pieces of event 92 become one, the probe_user
		// login is dropped, and the logout stays.
		assertEquals(2, container.size());
		JsonNode first = AseStubSupport.json(container.getRecords().get(0));
		assertEquals("Command Text", first.get("eventName").asText());
		assertEquals("select name from syslogins where suid = 1", first.get("extrainfo").asText());
		assertEquals("STUB_ASE", first.get("aseServerName").asText());
		assertEquals("Logout", AseStubSupport.json(container.getRecords().get(1)).get("eventName").asText());
		// A second call finds nothing new, so an event already given is never repeated.
		assertEquals(0, collector.getData().size(), "audit_collector() gives each event once");
	}
}
