/*
 * Checks that normalizeExtraInfo joins a sybaudit entry's extrainfo parts in sequence order and
 * not in the order they were added.
 */
package sek.ase.auditor.collectors.records;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import sek.ase.auditor.collectors.AseStubSupport;

class AuditRecordSybAuditTest
{
	@Test
	void normalizeExtraInfoJoinsContinuationPartsInSequenceOrder()
	throws Exception
	{
		AuditRecordSybAudit record = new AuditRecordSybAudit();
		record.setSybAuditEntry("Command Text", 92, 1, 15, new Timestamp(0), 1, 1, 1, 0, "0x01", "sa", "master", "", "", "select ", 0);
		// Sequence 3 is added before sequence 2, so only a sort by sequence gives "select 1, 2, 3
		// from t" after the entry's own "select ".
		record.getSybAuditEntry().addExtraInfo("3 from t", 3);
		record.getSybAuditEntry().addExtraInfo("1, 2, ", 2);

		record.getSybAuditEntry().normalizeExtraInfo();

		assertEquals("select 1, 2, 3 from t", AseStubSupport.json(record).get("extrainfo").asText());
	}
}
