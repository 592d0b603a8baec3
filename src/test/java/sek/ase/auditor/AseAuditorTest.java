/*
 * Tests AseAuditor end to end against AseStubServer. One test writes a configuration file, starts
 * the service with SybStmntCollector and WriterToFile, runs a batch in another session, and polls
 * for a JSON file that holds its text. The other test checks that -h and --version end with
 * NormalExitException, and that a missing configuration file gives IllegalArgumentException.
 */
package sek.ase.auditor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.AseStubSupport;
import sek.ase.auditor.collectors.SybStmntCollector;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueHandler;
import sek.ase.auditor.wqs.consumers.WriterToFile;

class AseAuditorTest
{
	@TempDir
	Path _dir;

	@Test
	void theStartWritesAJsonFileForABatchRunInAnotherSession()
	throws Exception
	{
		Configuration conf = AseStubSupport.startAseStub();
		conf.setProperty(AseAuditor.PROPKEY_collectorClasses, SybStmntCollector.class.getName());
		conf.setProperty(WriterQueueHandler.PROPKEY_writerClasses, WriterToFile.class.getName());
		conf.setProperty(WriterToFile.PROPKEY_saveDir, _dir.toString());
		// The constructor takes settings only from a file, so the properties are stored to a file
		// in the temporary directory.
		File confFile = _dir.resolve("test.properties").toFile();
		try (FileWriter writer = new FileWriter(confFile, StandardCharsets.UTF_8))
		{
			conf.store(writer, null);
		}

		AseAuditor auditor = new AseAuditor(new String[] { "-C", confFile.toString() });
		auditor.start();
		try (Connection conn = AseStubSupport.session(); Statement stmnt = conn.createStatement())
		{
			stmnt.executeQuery("select 'audit me' as x").close();
		}

		boolean found = false;
		// Polls up to 100 times with 100 ms sleeps, about 10 seconds; the sleep runs after each
		// unsuccessful check.
		for (int i = 0; i < 100 && ! found; i++, Thread.sleep(100))
			for (File file : _dir.toFile().listFiles((dir, name) -> name.endsWith(".json")))
				found |= Files.readString(file.toPath()).contains("select 'audit me' as x");
		// Stops the service before the assert, so it ends whether or not the text was found.
		auditor.stop();

		assertTrue(found);
	}

	@Test
	void helpAndVersionEndNormally()
	{
		assertThrows(NormalExitException.class, () -> new AseAuditor(new String[] { "-h" }));
		assertThrows(NormalExitException.class, () -> new AseAuditor(new String[] { "--version" }));
		assertThrows(IllegalArgumentException.class, () -> new AseAuditor(new String[] { "-C", _dir.resolve("missing.properties").toString() }));
	}
}
