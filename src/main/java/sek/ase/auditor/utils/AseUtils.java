/*
 * Helpers for talking to ASE: formatting SQLException chains for log lines, finding a server's
 * host and port in the $SYBASE/interfaces file, and reading a configuration parameter's run value
 * through JDBC. All are static and keep no state; a missing file or server gives null, and a
 * missing parameter gives -1.
 */
package sek.ase.auditor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AseUtils
{
	private static Logger _logger = LogManager.getLogger();

	/** Error code, SQL state and message of this exception or warning alone. */
	public static String sqlExceptionOrWarningSingleToString(SQLException ex)
	{
		return "ErrorCode=" + ex.getErrorCode() + ", SQLState=" + ex.getSQLState() + ", Message=|" + StringUtil.trim(ex.getMessage()) + "|";
	}

	/** The whole getNextException chain, each as sqlExceptionOrWarningSingleToString */
	public static String sqlExceptionOrWarningAllToString(SQLException ex)
	{
		StringBuilder sb = new StringBuilder();
		// Walks getNextException from the given exception on; for example, a chain A then B gives
		// A's text, "; ", then B's text.
		for (SQLException e = ex; e != null; e = e.getNextException())
			sb.append(sb.length() == 0 ? "" : "; ").append(sqlExceptionOrWarningSingleToString(e));
		return sb.toString();
	}

	/**
	 * "host:port" from the server's query line in the interfaces file $SYBASE/interfaces, where the
	 * server name starts a line and its indented lines follow, such as "\tquery tcp ether host 5000".
	 * 
	 * @return null when the server or the file is not there
	 */
	public static String getHostPortFromInterfacesFile(String serverName)
	{
		String sybase = System.getenv("SYBASE");
		// With SYBASE unset, the path is built only so that the warning can name it.
		File file = new File(sybase == null ? "" : sybase, "interfaces");
		if (sybase == null || ! file.exists() )
		{
			_logger.warn("The interfaces file '" + file + "' does not exist.");
			return null;
		}

		try
		{
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
			String currentServer = null;
			for (String line : lines)
			{
				// Blank and "#" lines are skipped before the indent test, which reads
				// line.charAt(0) and would fail on an empty line.
				if (line.isBlank() || line.startsWith("#"))
					continue;

				// A line that starts with a non-space character names the server that the indented
				// lines after it belong to. For example, "\tquery tcp ether myhost 5000" splits
				// into five words and gives "myhost:5000". The first matching query line wins.
				String[] words = line.trim().split("\\s+");
				if ( ! Character.isWhitespace(line.charAt(0)) )
					currentServer = words[0];
				else if (serverName.equals(currentServer) && words[0].equals("query") && words.length >= 5)
					return words[3] + ":" + words[4];
			}
		}
		catch (IOException ex)
		{
			_logger.warn("Problems reading the interfaces file '" + file + "'. Caught: " + ex);
		}
		return null;
	}

	/**
	 * The run value of an ASE configuration parameter, or -1 when ASE has no such parameter.
	 */
	public static int getAseConfigRunValue(Connection conn, String configName)
	throws SQLException
	{
		// Joins the two tables on the config number and matches the name exactly, so a misspelled
		// name gives no row.
		String sql = "select c.value from master.dbo.sysconfigures s, master.dbo.syscurconfigs c where s.config = c.config and s.name = ?";
		try (PreparedStatement stmnt = conn.prepareStatement(sql))
		{
			stmnt.setString(1, configName);
			try (ResultSet rs = stmnt.executeQuery())
			{
				// Only the first row is read; with no row, the result is -1.
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}
}
