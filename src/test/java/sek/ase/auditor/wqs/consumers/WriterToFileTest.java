/*
 * Checks that WriterToFile writes each saved record as a JSON file of its own in the save
 * directory. Each file carries the server and host names from its container's header. A second
 * test checks that init refuses a save directory that does not exist.
 */
package sek.ase.auditor.wqs.consumers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.SybSysProcessesCache;
import sek.ase.auditor.collectors.records.AuditRecordSybStmnt;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueContainer;

class WriterToFileTest
{
	@TempDir
	Path _dir;

	@Test
	void writesOneJsonFilePerRecord()
	throws Exception
	{
		Configuration conf = new Configuration();
		conf.setProperty(WriterToFile.PROPKEY_saveDir, _dir.toString());
		WriterToFile writer = new WriterToFile();
		writer.init(conf);
		writer.startServices();

		// Each record is added to the container before it is saved, which is where its JSON gets
		// aseServerName ASE_1 and aseHostName asehost.
		WriterQueueContainer container = new WriterQueueContainer(new WriterQueueContainer.HeaderInfo(new Timestamp(0), "ASE_1", "asehost"));
		for (int i = 1; i <= 2; i++)
		{
			AuditRecordSybStmnt record = new AuditRecordSybStmnt();
			record.setSqlTextEntry(15, 100, i, "sa", "select " + i, null);
			// An empty SybSysProcessesEntry is enough for sysProcessesInfo to appear as a JSON
			// object.
			record.setSybSysProcessesEntry(new SybSysProcessesCache.SybSysProcessesEntry());
			container.add(record);
			writer.saveRecord(record);
		}

		File[] files = null;
		// Files are written in the background, so this polls up to 100 times, 50 ms apart, until
		// two files exist, and only then stops the writer.
		for (int i = 0; i < 100 && (files == null || files.length < 2); i++, Thread.sleep(50))
			files = _dir.toFile().listFiles();
		writer.stopServices(1000);

		assertEquals(2, files.length);
		// listFiles gives no fixed order, so files[0] may hold either record, and only the "select
		// " prefix is checked.
		JsonNode json = new ObjectMapper().readTree(files[0]);
		assertEquals("ASE_1", json.get("aseServerName").asText());
		assertEquals("asehost", json.get("aseHostName").asText());
		assertTrue(json.get("sqlText").asText().startsWith("select "));
		assertEquals(15, json.get("spid").asInt());
		assertTrue(json.get("sysProcessesInfo").isObject());
	}

	@Test
	void initRefusesASaveDirectoryThatDoesNotExist()
	{
		Configuration conf = new Configuration();
		// "missing" is never created inside the temp directory.
		conf.setProperty(WriterToFile.PROPKEY_saveDir, _dir.resolve("missing").toString());

		Exception ex = assertThrows(Exception.class, () -> new WriterToFile().init(conf));
		assertTrue(ex.getMessage().contains("does NOT exist"));
	}
}
