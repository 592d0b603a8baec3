/*
 * Checks that WriterToSplunk posts records to a Splunk HTTP Event Collector stub and counts a
 * refused post as a failure. It also checks that stopServices keeps to its maximum wait when a
 * request never gets an answer. Each writer is made by startWriter with a URL and a token, and
 * records are built by record().
 */
package sek.ase.auditor.wqs.consumers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.records.AuditRecordSybStmnt;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.stub.SplunkHecStub;

class WriterToSplunkTest
{
	@TempDir
	Path _dir;

	@Test
	void deliversEachRecordAndCountsARefusedOneAsFailed()
	throws Exception
	{
		File events = _dir.resolve("events.json").toFile();
		// Port 0 lets the system choose a free port, which is read back for the URL. Only
		// "the-token" is meant to be accepted, and accepted events go to events.json.
		HttpServer splunk = SplunkHecStub.start(0, "the-token", events);
		String url = "http://localhost:" + splunk.getAddress().getPort() + "/services/collector/event";

		WriterToSplunk writer = startWriter(url, "Splunk the-token");
		writer.saveRecord(record("select 1"));
		// The second writer uses a token the stub does not accept, so its record must never reach
		// the file.
		WriterToSplunk refused = startWriter(url, "Splunk wrong-token");
		refused.saveRecord(record("select 2"));

		// Waits up to 5 s until the accepted event has been written and the refused writer has
		// counted its failure.
		for (int i = 0; i < 100 && ! (events.exists() && refused.getStatistics().toString().contains("totalFailCount=1")); i++)
			Thread.sleep(50);
		writer.stopServices(1000);
		refused.stopServices(1000);
		splunk.stop(0);

		List<String> lines = Files.readAllLines(events.toPath(), StandardCharsets.UTF_8);
		// One line only: the refused record is not in the file.
		assertEquals(1, lines.size());
		JsonNode event = new ObjectMapper().readTree(lines.get(0));
		assertEquals("select 1", event.get("sqlText").asText());
		assertEquals("ASE_1", event.get("aseServerName").asText());
		String refusedStatistics = refused.getStatistics().toString();
		// The refused writer sent nothing successfully and failed once; the trailing spaces keep a
		// count such as 10 from matching.
		assertTrue(refusedStatistics.startsWith("totalSendCount=0 ") && refusedStatistics.contains("totalFailCount=1 "), refusedStatistics);
	}

	@Test
	void stopServicesWaitsNoLongerThanItsMaxWaitTimeForASenderInARequestThatGetsNoAnswer()
	throws Exception
	{
		// The server socket accepts the TCP connection but never replies, so the writer's request
		// hangs.
		try (ServerSocket unanswering = new ServerSocket(0))
		{
			WriterToSplunk writer = startWriter("http://localhost:" + unanswering.getLocalPort() + "/services/collector/event", "Splunk the-token");
			writer.saveRecord(record("select 1"));
			// Accepting the connection ensures the sender is inside its request before
			// stopServices is called.
			try (Socket request = unanswering.accept())
			{
				// Fails if stopServices(500) has not returned within 5 s;
				// assertTimeoutPreemptively runs it on another thread and abandons it at the
				// deadline.
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> writer.stopServices(500));
			}
		}
	}

	private static WriterToSplunk startWriter(String url, String token)
	throws Exception
	{
		Configuration conf = new Configuration();
		conf.setProperty(WriterToSplunk.PROPKEY_splunkUrl, url);
		conf.setProperty(WriterToSplunk.PROPKEY_splunkAccessToken, token);
		WriterToSplunk writer = new WriterToSplunk();
		writer.init(conf);
		writer.startServices();
		return writer;
	}

	private static AuditRecordSybStmnt record(String sqlText)
	{
		AuditRecordSybStmnt record = new AuditRecordSybStmnt();
		record.setSqlTextEntry(15, 100, 1, "sa", sqlText, null);
		// The container is thrown away; adding the record to it gives the record the header that
		// appears as aseServerName ASE_1 in the event.
		new WriterQueueContainer(new WriterQueueContainer.HeaderInfo(new Timestamp(0), "ASE_1", "asehost")).add(record);
		return record;
	}
}
