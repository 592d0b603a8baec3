/*
 * Serves an H2 in-memory database over TCP on localhost for the collectors: start() runs
 * ase-stub.sql, then records the login in syslogins and the server name, with this host's name, as
 * sysservers row 0, which the ASE function aliases below read back through lookup().
 * auditCollector() returns the audit trail and deletes what it returns, except on H2's
 * column-probe connection.
 */
package sek.ase.stub;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

/**
 * A stand-in for a Sybase ASE server, not ASE itself: an H2 in-memory database served over TCP on
 * localhost, created from ase-stub.sql with the tables, functions and audit_collector() that the
 * collectors read. The collectors reach it through AseStubDriver, with a jdbc:sybase:Tds:HOST:PORT
 * URL. Everything it answers comes from its own tables, which a user fills by SQL.
 * <p>
 * Start: AseStubServer [--port 5000] [--login sa] [--password changeit] [--server ASE_STUB]
 */
public class AseStubServer
{
	public static void main(String[] args)
	throws Exception
	{
		String port = "5000", login = "sa", password = "changeit", server = "ASE_STUB";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
			case "--port":     port     = args[i + 1]; break;
			case "--login":    login    = args[i + 1]; break;
			case "--password": password = args[i + 1]; break;
			case "--server":   server   = args[i + 1]; break;
			default: throw new IllegalArgumentException("Unknown option '" + args[i] + "'. Usage: AseStubServer [--port 5000] [--login sa] [--password changeit] [--server ASE_STUB]");
			}
		}
		start(Integer.parseInt(port), login, password, server);
		System.out.println("ASE stand-in '" + server + "' is listening on localhost:" + port + ", URL jdbc:sybase:Tds:localhost:" + port + ", login '" + login + "'. Ctrl-C stops it.");
	}

	/** Starts the TCP server and creates the database, with the login as its user and in syslogins. */
	public static Server start(int port, String login, String password, String serverName)
	throws Exception
	{
		Server tcpServer = Server.createTcpServer("-tcpPort", Integer.toString(port)).start();

		// The first user of a new H2 database is its admin. The database lives as long as the process.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:master;DB_CLOSE_DELAY=-1", login, password);
		try (Statement stmnt = conn.createStatement())
		{
			stmnt.execute("runscript from 'classpath:/ase-stub.sql'");
		}
		try (PreparedStatement stmnt = conn.prepareStatement("insert into DBO.syslogins values (1, ?)"))
		{
			stmnt.setString(1, login);
			stmnt.execute();
		}
		try (PreparedStatement stmnt = conn.prepareStatement("insert into DBO.sysservers values (0, ?, ?)"))
		{
			stmnt.setString(1, serverName);
			stmnt.setString(2, InetAddress.getLocalHost().getHostName());
			stmnt.execute();
		}
		conn.close();
		return tcpServer;
	}

	/** The H2 schema that holds the tables of database dbname */
	static String schemaOf(String dbname)
	{
		return "master".equalsIgnoreCase(dbname) ? "DBO" : dbname.toUpperCase();
	}

	//------------------------------------------------------------------------
	// The functions of ASE that the collectors call, created as aliases by ase-stub.sql.
	// They run in this process, on the connection of the session that calls them.
	//------------------------------------------------------------------------

	/** @@servername */
	public static String servername(Connection conn) throws SQLException
	{
		return lookup(conn, "select srvname from DBO.sysservers where srvid = ?", 0);
	}

	/**
	 * asehostname() here reads srvnetname of sysservers row 0, set by start() and changeable by
	 * SQL, where ASE reports the name of its host.
	 */
	public static String asehostname(Connection conn) throws SQLException
	{
		return lookup(conn, "select srvnetname from DBO.sysservers where srvid = ?", 0);
	}

	public static String suserName(Connection conn, int suid) throws SQLException
	{
		return lookup(conn, "select name from DBO.syslogins where suid = ?", suid);
	}

	public static String dbName(Connection conn, int dbid) throws SQLException
	{
		return lookup(conn, "select name from DBO.sysdatabases where dbid = ?", dbid);
	}

	public static String roleName(Connection conn, int srid) throws SQLException
	{
		return lookup(conn, "select name from DBO.syssrvroles where srid = ?", srid);
	}

	public static String objectName(Connection conn, int id, int dbid) throws SQLException
	{
		String dbname = dbName(conn, dbid);
		return dbname == null ? null : lookup(conn, "select name from " + schemaOf(dbname) + ".sysobjects where id = ?", id);
	}

	/** The first column of the first row that sql, with value as its parameter, selects; null when none */
	@SuppressWarnings("unchecked")
	static <T> T lookup(Connection conn, String sql, Object value) throws SQLException
	{
		try (PreparedStatement stmnt = conn.prepareStatement(sql))
		{
			stmnt.setObject(1, value);
			try (ResultSet rs = stmnt.executeQuery())
			{
				return rs.next() ? (T) rs.getObject(1) : null;
			}
		}
	}

	/**
	 * audit_collector() in sybsecurity: each row of the audit trail once, in the order written, with
	 * the event's name first. What it returns is deleted from the trail.
	 */
	public static ResultSet auditCollector(Connection conn) throws SQLException
	{
		// H2 first calls the function on a stand-in connection to learn its columns; that call must not delete.
		boolean columnsOnly = "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
		String from = columnsOnly ? "SYBSECURITY.sysaudits_01" : "old table (delete from SYBSECURITY.sysaudits_01)";

		return conn.createStatement().executeQuery(""
				+ "select (select n.name from SYBSECURITY.audit_event_names n where n.event = a.event) as event_name, "
				+ "a.event, a.eventmod, a.spid, a.eventtime, a.sequence, a.suid, a.dbid, a.objid, a.xactid, "
				+ "a.loginname, a.dbname, a.objname, a.objowner, a.extrainfo, a.nodeid "
				+ "from " + from + " a order by a.row_in_trail");
	}
}
