/*
 * Test helper that starts AseStubServer on a free local port and keeps its JDBC URL in a static
 * field, so startAseStub must run before session. startAseStub also sets the sysprocesses-cache
 * refresh threshold to 0 on the combined configuration. It returns a separate Configuration with
 * the server, user and password keys. json renders a record through createJson and parses it back
 * for assertions.
 */
package sek.ase.auditor.collectors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.stub.AseStubServer;

/** Starts the ASE stand-in on a free port for the tests of one class, and opens sessions on it. */
public class AseStubSupport
{
	public static final String LOGIN    = "sa";
	public static final String PASSWORD = "stubPassword";

	private static String _url;

	/** Starts the stand-in; the configuration that it returns points a collector at it. */
	public static Configuration startAseStub()
	throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port; the socket is closed before AseStubServer binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		AseStubServer.start(port, LOGIN, PASSWORD, "STUB_ASE");
		_url = "jdbc:sybase:Tds:localhost:" + port;

		// Each sample looks up new sessions, however soon after the last
		Configuration.getCombinedConfiguration().setProperty(SybSysProcessesCache.PROPKEY_refreshThresholdInMs, "0");

		// A separate instance, not the combined one, so each test adds its own keys before use.
		Configuration conf = new Configuration();
		conf.setProperty(SybAbstractCollector.PROPKEY_dbms_server  , _url);
		conf.setProperty(SybAbstractCollector.PROPKEY_dbms_username, LOGIN);
		conf.setProperty(SybAbstractCollector.PROPKEY_dbms_password, PASSWORD);
		return conf;
	}

	/** A session of another program, such as a user's isql */
	public static Connection session(String... extraProperties)
	throws SQLException
	{
		Properties props = new Properties();
		props.setProperty("user", LOGIN);
		props.setProperty("password", PASSWORD);
		props.setProperty("APPLICATIONNAME", "isql");
		// Extra arguments are key, value pairs; a trailing key without a value is ignored, so
		// session("a", "1", "b") sets only a=1.
		for (int i = 0; i + 1 < extraProperties.length; i += 2)
			props.setProperty(extraProperties[i], extraProperties[i + 1]);
		return DriverManager.getConnection(_url, props);
	}

	/** The record as the writers write it */
	public static JsonNode json(AuditRecord record)
	throws Exception
	{
		StringWriter sw = new StringWriter();
		JsonFactory jfactory = new JsonFactory();
		try (JsonGenerator gen = jfactory.createGenerator(sw))
		{
			// The codec is needed because AuditRecordSybStmnt writes its statements with
			// writeObjectField.
			gen.setCodec(new ObjectMapper(jfactory));
			record.createJson(gen);
		}
		// Parsing the text back gives a tree whose fields a test can check, and fails when the
		// output is not valid JSON.
		return new ObjectMapper().readTree(sw.toString());
	}
}
