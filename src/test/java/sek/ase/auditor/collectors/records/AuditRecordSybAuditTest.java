package sek.ase.auditor.collectors.records;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class AuditRecordSybAuditTest
{
	@Test
	void normalizeExtraInfoJoinsContinuationPartsInSequenceOrder()
	throws Exception
	{
		AuditRecordSybAudit record = new AuditRecordSybAudit();
		record.setSybAuditEntry("Command Text", 92, 1, 15, new Timestamp(0), 1, 1, 1, 0, "0x01", "sa", "master", "", "", "select ", 0);
		record.getSybAuditEntry().addExtraInfo("3 from t", 3);
		record.getSybAuditEntry().addExtraInfo("1, 2, ", 2);

		record.getSybAuditEntry().normalizeExtraInfo();

		ObjectMapper mapper = new ObjectMapper();
		StringWriter json = new StringWriter();
		try (JsonGenerator gen = mapper.getFactory().createGenerator(json))
		{
			record.createJson(gen);
		}
		assertEquals("select 1, 2, 3 from t", mapper.readTree(json.toString()).get("extrainfo").asText());
	}
}
