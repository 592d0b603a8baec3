package sek.ase.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for ASE's JDBC driver, not that driver: it takes jdbc:sybase:Tds:HOST:PORT URLs and
 * connects to the ASE stand-in (AseStubServer) at HOST:PORT with the given user and password.
 * Each connection is an ASE session: a row in master.dbo.sysprocesses while it is open. What ASE
 * SQL the collectors send is translated to H2, and every batch is recorded in monSysSQLText and
 * monSysStatement, as ASE's SQL text and statement pipes do. With the connection property
 * DYNAMIC_PREPARE=true a prepared statement is dynamic SQL: its prepare and each execute are
 * batches of their own, recorded as ASE records them.
 */
public class AseStubDriver
implements Driver
{
	public static final String URL_PREFIX = "jdbc:sybase:Tds:";

	private static final Pattern CALL       = Pattern.compile("(?is)^\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*)\\}\\s*$");
	private static final Pattern SERVERNAME = Pattern.compile("(?i)@@servername");
	private static final Pattern DECLARE    = Pattern.compile("(?i)\\bdeclare\\s+@\\w+\\s+\\w+(\\s*\\([\\d,\\s]*\\))?");
	private static final Pattern SELECT     = Pattern.compile("(?is)^\\s*select\\b");
	private static final Pattern MON_TABLE  = Pattern.compile("(?i)\\b(master\\.dbo\\.)?(monSysSQLText|monSysStatement)\\b");
	private static final Pattern FROM       = Pattern.compile("(?i)\\Wfrom\\W");
	private static final Pattern ALIAS      = Pattern.compile("(?s)^(\\s*)(\\w+)\\s*=\\s*(.*?)(\\s*)$");
	private static final Pattern USE        = Pattern.compile("(?is)^\\s*use\\s+(\\w+)\\s*$");
	private static final Pattern SET_CLIENT = Pattern.compile("(?i)\\bset\\s+(clientname|clienthostname|clientapplname)\\s+'([^']*)'");
	private static final Pattern COMMENT    = Pattern.compile("(?s)/\\*.*?\\*/|--[^\\n]*");

	static
	{
		try
		{
			DriverManager.registerDriver(new AseStubDriver());
		}
		catch (SQLException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info)
	throws SQLException
	{
		if ( ! acceptsURL(url) )
			return null;

		// Only HOST:PORT is kept: a /database path or ?name=value properties after it are dropped.
		// Every session therefore starts in master, unlike jConnect, where the path picks the
		// initial database.
		String hostPort = url.substring(URL_PREFIX.length()).split("[/?]")[0];
		Properties h2Props = new Properties();
		h2Props.setProperty("user"    , info.getProperty("user", ""));
		h2Props.setProperty("password", info.getProperty("password", ""));
		String h2Url = "jdbc:h2:tcp://" + hostPort + "/mem:master";
		return new Session(new org.h2.Driver().connect(h2Url, h2Props), new org.h2.Driver().connect(h2Url, h2Props), info).login();
	}

	@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
	@Override public int     getMajorVersion() { return 1; }
	@Override public int     getMinorVersion() { return 0; }
	@Override public boolean jdbcCompliant()   { return false; }
	@Override public Logger  getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

	/** ASE SQL as H2 runs it */
	static String translate(String sql)
	{
		sql = CALL.matcher(sql).replaceAll("call $2");
		sql = SERVERNAME.matcher(sql).replaceAll("servername()");
		sql = DECLARE.matcher(sql).replaceAll("");
		if (SELECT.matcher(sql).lookingAt())
		{
			// The transient tables give each row once: reading them deletes what they held.
			sql = MON_TABLE.matcher(sql).replaceAll("old table (delete from master.dbo.$2)");
			sql = selectListAliases(sql);
		}
		return sql;
	}

	/** The select list's items written "alias = expr" become "expr as alias". */
	private static String selectListAliases(String sql)
	{
		Matcher select = SELECT.matcher(sql);
		select.lookingAt();
		StringBuilder out = new StringBuilder(sql.substring(0, select.end()));
		int depth = 0, itemStart = select.end(), pos = select.end();
		for (; pos < sql.length(); pos++)
		{
			char c = sql.charAt(pos);
			depth += (c == '(') ? 1 : (c == ')') ? -1 : 0;
			boolean atFrom = depth == 0 && FROM.matcher(sql).region(pos - 1, sql.length()).lookingAt();
			if (atFrom || (depth == 0 && c == ','))
			{
				out.append(ALIAS.matcher(sql.substring(itemStart, pos)).replaceAll("$1$3 as $2$4")).append(atFrom ? "" : ",");
				itemStart = pos + 1;
				if (atFrom)
					return out.append(sql.substring(pos)).toString();
			}
		}
		return out.append(ALIAS.matcher(sql.substring(itemStart)).replaceAll("$1$3 as $2$4")).toString();
	}

	private static Object invokeOn(Object target, Method method, Object[] args)
	throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException ex)
		{
			throw ex.getCause();
		}
	}

	/** The text of a batch as monSysSQLText holds it: in pieces of 255 characters. */
	private static List<String> pieces(String text)
	{
		List<String> list = new ArrayList<>();
		for (int i = 0; i == 0 || i < text.length(); i += 255)
			list.add(text.substring(i, Math.min(text.length(), i + 255)));
		return list;
	}

	/** One ASE session on an H2 connection, with one of its own for the pipes and sysprocesses, out of the session's transactions */
	private static class Session
	implements InvocationHandler
	{
		private Connection _h2;
		private Connection _pipes;
		private Properties _info;
		private int        _spid;
		private int        _kpid;
		private int        _suid;
		private int        _dbid   = 1;
		private String     _dbname = "master";
		private int        _batchId;
		private int        _dynamicSqlCount;

		Session(Connection h2, Connection pipes, Properties info)
		{
			_h2    = h2;
			_pipes = pipes;
			_info  = info;
		}

		Connection login()
		throws SQLException
		{
			try (Statement stmnt = _h2.createStatement(); ResultSet rs = stmnt.executeQuery("select next value for DBO.spid_seq, next value for DBO.kpid_seq"))
			{
				rs.next();
				_spid = rs.getInt(1);
				_kpid = rs.getInt(2);
			}
			Integer suid = AseStubServer.lookup(_h2, "select suid from DBO.syslogins where name = ?", _info.getProperty("user"));
			if (suid == null)
			{
				_h2.close();
				_pipes.close();
				throw new SQLException("Login failed: '" + _info.getProperty("user") + "' is not in syslogins.", "28000", 4002);
			}
			_suid = suid;

			try (PreparedStatement stmnt = _h2.prepareStatement("insert into DBO.sysprocesses "
					+ "(spid, kpid, suid, dbid, origsuid, hostname, program_name, hostprocess, loggedindatetime, ipaddr) "
					+ "values (?, ?, ?, 1, ?, left(?, 30), left(?, 30), ?, current_timestamp, ?)"))
			{
				InetAddress localHost = InetAddress.getLocalHost();
				stmnt.setInt   (1, _spid);
				stmnt.setInt   (2, _kpid);
				stmnt.setInt   (3, _suid);
				stmnt.setInt   (4, _suid);
				stmnt.setString(5, localHost.getHostName());
				stmnt.setString(6, _info.getProperty("APPLICATIONNAME"));
				stmnt.setString(7, Long.toString(ProcessHandle.current().pid()));
				stmnt.setString(8, localHost.getHostAddress());
				stmnt.execute();
			}
			catch (UnknownHostException ex)
			{
				throw new SQLException(ex);
			}
			try (Statement stmnt = _h2.createStatement())
			{
				stmnt.execute("set schema DBO; set schema_search_path DBO, SYBSECURITY; set non_keywords value");
			}
			return (Connection) Proxy.newProxyInstance(AseStubDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, this);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable
		{
			switch (method.getName())
			{
			case "createStatement":
				return statement(Statement.class, invokeOn(_h2, method, args), null, null);

			case "prepareStatement":
				String sql = (String) args[0];
				args[0] = translate(sql);
				Object prepared = invokeOn(_h2, method, args);
				String dynamicSqlName = null;
				if (Boolean.parseBoolean(_info.getProperty("DYNAMIC_PREPARE")))
				{
					dynamicSqlName = "dyn" + (++_dynamicSqlCount);
					List<String> rows = pieces("create proc " + dynamicSqlName + " as " + sql);
					rows.add(0, "DYNAMIC_SQL " + dynamicSqlName + ": ");
					record(rows, new Timestamp(System.currentTimeMillis()), 0, 0);
				}
				return statement(PreparedStatement.class, prepared, sql, dynamicSqlName);

			case "prepareCall":
				return statement(CallableStatement.class, _h2.createStatement(), (String) args[0], null);

			case "close":
				if ( ! _pipes.isClosed() )
					update("delete from DBO.sysprocesses where spid = ?");
				_h2.close();
				_pipes.close();
				return null;

			default:
				return invokeOn(_h2, method, args);
			}
		}

		private Object statement(Class<?> type, Object target, String sql, String dynamicSqlName)
		{
			return Proxy.newProxyInstance(AseStubDriver.class.getClassLoader(), new Class<?>[] { type }, new StatementHandler((Statement) target, sql, dynamicSqlName, type == CallableStatement.class));
		}

		/** Runs sql on the pipes connection, with the session's spid as its last parameter, after the values given. */
		private void update(String sql, Object... values)
		throws SQLException
		{
			try (PreparedStatement stmnt = _pipes.prepareStatement(sql))
			{
				for (int i = 0; i < values.length; i++)
					stmnt.setObject(i + 1, values[i]);
				stmnt.setInt(values.length + 1, _spid);
				stmnt.executeUpdate();
			}
		}

		private void use(String dbname)
		throws SQLException
		{
			Integer dbid = AseStubServer.lookup(_h2, "select dbid from DBO.sysdatabases where name = ?", dbname);
			if (dbid == null)
				throw new SQLException("Attempt to locate entry in sysdatabases for database '" + dbname + "' by name failed.", "ZZZZZ", 911);

			try (Statement stmnt = _h2.createStatement())
			{
				stmnt.execute("set schema " + AseStubServer.schemaOf(dbname));
			}
			update("update DBO.sysprocesses set dbid = ? where spid = ?", dbid);
			_dbid   = dbid;
			_dbname = dbname;
		}

		/** Records a batch as ASE's SQL text and statement pipes do. */
		private void record(List<String> sqlRows, Timestamp startTime, int rowsAffected, int errorStatus)
		throws SQLException
		{
			_batchId++;
			try (PreparedStatement stmnt = _pipes.prepareStatement("insert into DBO.monSysSQLText (SPID, KPID, ServerUserID, BatchID, SequenceInBatch, SQLText) values (?, ?, ?, ?, ?, ?)"))
			{
				for (int i = 0; i < sqlRows.size(); i++)
				{
					stmnt.setInt   (1, _spid);
					stmnt.setInt   (2, _kpid);
					stmnt.setInt   (3, _suid);
					stmnt.setInt   (4, _batchId);
					stmnt.setInt   (5, i + 1);
					stmnt.setString(6, sqlRows.get(i));
					stmnt.addBatch();
				}
				stmnt.executeBatch();
			}
			try (PreparedStatement stmnt = _pipes.prepareStatement("insert into DBO.monSysStatement "
					+ "(SPID, KPID, ServerUserID, DBID, DBName, BatchID, StartTime, EndTime, RowsAffected, ErrorStatus) "
					+ "values (?, ?, ?, ?, ?, ?, ?, current_timestamp, ?, ?)"))
			{
				stmnt.setInt      (1, _spid);
				stmnt.setInt      (2, _kpid);
				stmnt.setInt      (3, _suid);
				stmnt.setInt      (4, _dbid);
				stmnt.setString   (5, _dbname);
				stmnt.setInt      (6, _batchId);
				stmnt.setTimestamp(7, startTime);
				stmnt.setInt      (8, rowsAffected);
				stmnt.setInt      (9, errorStatus);
				stmnt.executeUpdate();
			}
		}

		/** A statement of the session: each execute is a batch. */
		private class StatementHandler
		implements InvocationHandler
		{
			private Statement _target;
			private String    _sql;
			private String    _dynamicSqlName;
			private boolean   _callable;

			StatementHandler(Statement target, String sql, String dynamicSqlName, boolean callable)
			{
				_target         = target;
				_sql            = sql;
				_dynamicSqlName = dynamicSqlName;
				_callable       = callable;
			}

			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
			{
				String name = method.getName();
				// registerOutParameter does nothing here, and getInt on a callable statement
				// always gives 0. A real CallableStatement gives the value of the registered
				// parameter, which is whatever the procedure returned or set.
				if (_callable && name.equals("registerOutParameter"))
					return null;
				if (_callable && name.equals("getInt"))
					return 0; // the return status of the procedure

				boolean hasSqlArg = args != null && args.length > 0 && args[0] instanceof String;
				String sql = hasSqlArg ? (String) args[0] : _sql;
				if ( ! name.startsWith("execute") || sql == null )
					return invokeOn(_target, method, args);

				Timestamp startTime = new Timestamp(System.currentTimeMillis());
				int rowsAffected = 0;
				int errorStatus  = 0;
				try
				{
					Object result;
					if (_callable)
						result = name.equals("executeQuery") ? _target.executeQuery(translate(sql)) : _target.execute(translate(sql));
					else if ( ! hasSqlArg )
						result = invokeOn(_target, method, args);
					else
						result = executeLanguage(method, args, sql);

					if (result instanceof Number)
						rowsAffected = ((Number) result).intValue();
					else if (Boolean.FALSE.equals(result) && _target.getUpdateCount() != -1)
						rowsAffected = _target.getUpdateCount(); // execute() of DML
					return result != null ? result : noResult(method);
				}
				catch (SQLException ex)
				{
					errorStatus = Math.max(1, ex.getErrorCode());
					throw ex;
				}
				finally
				{
					record(_dynamicSqlName == null ? pieces(sql) : new ArrayList<>(List.of("DYNAMIC_SQL " + _dynamicSqlName + ": ")), startTime, rowsAffected, errorStatus);
				}
			}

			/** A language batch: what ASE does and H2 does not is done here; null when nothing is left for H2 to run. */
			private Object executeLanguage(Method method, Object[] args, String sql)
			throws Throwable
			{
				Matcher use = USE.matcher(sql);
				Matcher setClient = SET_CLIENT.matcher(sql);
				String translated = translate(sql);
				if (use.matches())
					use(use.group(1));
				else if (setClient.find() && setClient.replaceAll("").isBlank())
				{
					for (setClient.reset(); setClient.find(); )
						update("update DBO.sysprocesses set " + setClient.group(1) + " = left(?, 30) where spid = ?", setClient.group(2));
				}
				else if ( ! COMMENT.matcher(translated).replaceAll("").isBlank() )
				{
					args[0] = translated;
					return invokeOn(_target, method, args);
				}
				return null;
			}

			/** What an execute method returns for a batch that H2 did not run */
			private Object noResult(Method method)
			throws SQLException
			{
				if (method.getReturnType() == ResultSet.class)
					throw new SQLException("The batch returns no result set.");
				return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
			}
		}
	}
}
