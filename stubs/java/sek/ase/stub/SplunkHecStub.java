/*
 * Accepts HEC posts on the loopback address, checks the token header, and appends each body's
 * event field as one JSON line to the output file, with writes serialised on the handler.
 */
package sek.ase.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * A stand-in for Splunk's HTTP Event Collector, not Splunk: it serves POST
 * /services/collector/event on localhost, checks the "Authorization: Splunk TOKEN" header as the
 * collector does, and appends each event to its output file as one JSON line.
 * <p>
 * Start: SplunkHecStub [--port 8088] [--token TOKEN] [--out splunk-events.json]
 */
public class SplunkHecStub
implements HttpHandler
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String _token;
	private File   _outFile;

	public SplunkHecStub(String token, File outFile)
	{
		_token   = token;
		_outFile = outFile;
	}

	public static void main(String[] args)
	throws Exception
	{
		String port = "8088", token = "00000000-0000-0000-0000-000000000000", out = "splunk-events.json";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
			case "--port":  port  = args[i + 1]; break;
			case "--token": token = args[i + 1]; break;
			case "--out":   out   = args[i + 1]; break;
			default: throw new IllegalArgumentException("Unknown option '" + args[i] + "'. Usage: SplunkHecStub [--port 8088] [--token TOKEN] [--out splunk-events.json]");
			}
		}
		start(Integer.parseInt(port), token, new File(out));
		System.out.println("Splunk HEC stand-in is listening on http://localhost:" + port + "/services/collector/event, writing events to '" + out + "'. Ctrl-C stops it.");
	}

	public static HttpServer start(int port, String token, File outFile)
	throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/collector/event", new SplunkHecStub(token, outFile));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange)
	throws IOException
	{
		// A missing header also gets 403 with code 4 here, where Splunk answers 401 with code 2.
		if ( ! ("Splunk " + _token).equals(exchange.getRequestHeaders().getFirst("Authorization")) )
			reply(exchange, 403, "Invalid token", 4);
		else
		{
			JsonNode body = MAPPER.readTree(exchange.getRequestBody());
			synchronized (this)
			{
				FileUtils.writeStringToFile(_outFile, MAPPER.writeValueAsString(body.get("event")) + "\n", StandardCharsets.UTF_8, true);
			}
			reply(exchange, 200, "Success", 0);
		}
	}

	private static void reply(HttpExchange exchange, int status, String text, int code)
	throws IOException
	{
		byte[] answer = MAPPER.createObjectNode().put("text", text).put("code", code).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(answer);
		}
	}
}
