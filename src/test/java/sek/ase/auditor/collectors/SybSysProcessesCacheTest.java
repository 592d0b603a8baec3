/*
 * Checks that SybSysProcessesCache keeps each kpid of a spid apart. It also checks that a kpid of
 * -1 picks the row of that spid with the latest login time.
 */
package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class SybSysProcessesCacheTest
{
	@Test
	void aSpidWithSeveralKpidsKeepsEachAndAnyKpidGivesTheLatestLogin()
	throws Exception
	{
		AseStubSupport.startAseStub();
		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			// Spid 500 gets kpids 1, 2 and 3; kpid 2 has the latest loggedindatetime, so the
			// lookup with -1 must give kpid 2.
			stmnt.executeUpdate("insert into master.dbo.sysprocesses (spid, kpid, suid, dbid, loggedindatetime) values "
					+ "(500, 1, 1, 1, '2026-12-15 10:00:00'), (500, 2, 1, 1, '2026-12-15 11:00:00'), (500, 3, 1, 1, '2026-12-15 09:00:00')");

			SybSysProcessesCache cache = SybSysProcessesCache.getInstance();
			assertEquals(1, cache.getRecord(conn, 500, 1).getKpid());
			assertEquals(3, cache.getRecord(conn, 500, 3).getKpid());
			assertEquals(2, cache.getRecord(conn, 500, -1).getKpid(), "any kpid gives the latest login");
		}
	}
}
