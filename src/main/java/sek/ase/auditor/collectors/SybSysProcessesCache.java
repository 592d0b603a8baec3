/*
 * Keeps an in-memory copy of master.dbo.sysprocesses, keyed by spid and then kpid, so audit
 * records can be given login, host, program, client and role details without one query per record.
 * A single instance is shared through getInstance. refreshCache empties the map, reloads every
 * process with a nonzero suid and attaches each one's server role names from sysloginroles.
 * getRecord serves hits from the map and refreshes on a miss unless the last refresh is within the
 * threshold. exists refreshes only once the cache is older than its time to live. Both limits are
 * read from the combined configuration when the instance is built.
 */
package sek.ase.auditor.collectors;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;

public class SybSysProcessesCache
{
	private static Logger _logger = LogManager.getLogger();

	/**
	 * This is the minimum gap in milliseconds between miss-driven refreshes in getRecord. It keeps
	 * repeated lookups of absent spids from reloading the table each time.
	 */
	public static final String PROPKEY_refreshThresholdInMs = "SybSysProcessesCache.refreshThresholdInMs";
	public static final long   DEFAULT_refreshThresholdInMs = 500;
	
	public static final String PROPKEY_cacheTimeToLiveInSec = "SybSysProcessesCache.timeToLive.seconds";
	/**
	 * This is the age in seconds after which exists forces a full reload before it answers.
	 */
	public static final long   DEFAULT_cacheTimeToLiveInSec = 180; // 3 minutes

	/**
	 * The instance is created lazily in getInstance.
	 */
	private static SybSysProcessesCache _instance = null;

	/**
	 * Both limits are read once, when the singleton is constructed. Later configuration changes
	 * are not picked up.
	 */
	private long _cacheTtlInSec                = Configuration.getCombinedConfiguration().getLongProperty(PROPKEY_cacheTimeToLiveInSec, DEFAULT_cacheTimeToLiveInSec);
	private long _refreshThresholdInMs         = Configuration.getCombinedConfiguration().getLongProperty(PROPKEY_refreshThresholdInMs, DEFAULT_refreshThresholdInMs);
	/**
	 * A value of -1 means no refresh has completed yet. The refresh log prints "-initial-refresh-"
	 * for it.
	 */
	private long _lastTotalRefreshTime         = -1;
	private long _totalRefreshCount            = 0;

	// <Integer=spid, Map<Integer=kpid, SybSysProcessesEntry>> 
	private Map<Integer, Map<Integer, SybSysProcessesEntry>> _cache = new ConcurrentHashMap<>();

	/**
	 * This is synchronized on the class, so two threads calling it at the same time cannot create
	 * two instances.
	 */
	public static synchronized SybSysProcessesCache getInstance()
	{
		if (_instance == null)
			_instance = new SybSysProcessesCache();
		
		return _instance;
	}
	
	/**
	 * This refreshes only on expiry, not on a miss. A spid that logged in after the last refresh
	 * reads as absent until the time to live passes.
	 */
	public boolean exists(Connection conn, int spid, int kpid)
	throws SQLException
	{
		if (isCacheExpired())
			refreshCache(conn);
		
		return getCachedRecord(spid, kpid) != null;
	}

	public boolean isCacheExpired()
	{
		// With the default 180, a cache 180 seconds old is not yet expired, but one 181 seconds
		// old is.
		long secondsSinceLastRefresh = TimeUtils.secondsDiffNow(_lastTotalRefreshTime);
		
		return secondsSinceLastRefresh > _cacheTtlInSec;
	}
	
	/**
	 * This locks the same monitor as the synchronized block in getRecord, so a waiting thread
	 * cannot see a half-built map through getRecord's locked recheck.
	 */
	private synchronized void refreshCache(Connection conn)
	throws SQLException
	{
		// Roles are read first, on the same connection. If that query fails, the map is empty or
		// partial and the processes load without those roles.
		Map<Integer, List<String>> suidToRoleNames = getSrvRolesMap(conn);
		
		// Rows with suid 0 are never cached, so lookups for them always miss and go through
		// getRecord's throttle.
		String sql = ""
				+ "select \n"
				+ "     spid \n"
				+ "    ,kpid \n"
				+ "    ,suid \n"
				+ "    ,suser_name(suid) \n"
				+ "    ,hostname \n"
				+ "    ,program_name \n"
				+ "    ,hostprocess \n"
				+ "    ,dbid \n"
				+ "    ,db_name(dbid) \n"
				+ "    ,uid \n"
				+ "    ,gid \n"
				+ "    ,fid \n"
				+ "    ,origsuid \n"
				+ "    ,suser_name(origsuid) \n"
				+ "    ,clientname \n"
				+ "    ,clienthostname \n"
				+ "    ,clientapplname \n"
				+ "    ,loggedindatetime \n"
				+ "    ,ipaddr \n"
				+ "from master.dbo.sysprocesses \n"
				+ "where suid != 0 \n"
				+ "";

		long startTime = System.currentTimeMillis();
		int refreshRecords = 0;
		// This counts distinct spids, not rows, since one spid can hold several kpids.
		int beforeRefreshSpidCount = _cache.size();

		// The map is emptied before the query. If the query throws, the map stays empty, the
		// refresh time and count are not updated, and the exception propagates.
		_cache.clear();
		
		try (Statement stmnt = conn.createStatement())
		{
			
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				while(rs.next())
				{
					refreshRecords++;
					SybSysProcessesEntry entry = new SybSysProcessesEntry();

					entry._spid             = rs.getInt       (1);
					entry._kpid             = rs.getInt       (2);
					entry._suid             = rs.getInt       (3);
					entry._login_name       = rs.getString    (4);
					entry._hostname         = rs.getString    (5);
					entry._program_name     = rs.getString    (6);
					entry._hostprocess      = rs.getString    (7);
					entry._dbid             = rs.getInt       (8);
					entry._dbname           = rs.getString    (9);
					entry._uid              = rs.getInt       (10);
					entry._gid              = rs.getInt       (11);
					entry._fid              = rs.getInt       (12);
					entry._origsuid         = rs.getInt       (13);
					entry._origin_login_name= rs.getString    (14);
					entry._clientname       = rs.getString    (15);
					entry._clienthostname   = rs.getString    (16);
					entry._clientapplname   = rs.getString    (17);
					entry._loggedindatetime = rs.getTimestamp (18);
					entry._ipaddr           = rs.getString    (19);

					// A suid with no role rows passes null to toCommaStr.
					entry._roleNames = StringUtil.toCommaStr(suidToRoleNames.get(entry._suid));
					
					// Text columns default to "", but _loggedindatetime is stored as read.
					if (entry._login_name        == null) entry._login_name        = "";
					if (entry._hostname          == null) entry._hostname          = "";
					if (entry._program_name      == null) entry._program_name      = "";
					if (entry._hostprocess       == null) entry._hostprocess       = "";
					if (entry._dbname            == null) entry._dbname            = "";
					if (entry._origin_login_name == null) entry._origin_login_name = "";
					if (entry._clientname        == null) entry._clientname        = "";
					if (entry._clienthostname    == null) entry._clienthostname    = "";
					if (entry._clientapplname    == null) entry._clientapplname    = "";
					if (entry._ipaddr            == null) entry._ipaddr            = "";
					
					// A spid keeps one entry per kpid
					_cache.computeIfAbsent(entry._spid, spid -> new HashMap<>()).put(entry._kpid, entry);
				}
			}
		}

		
		boolean debugPrint = false;
		if (debugPrint)
		{
			for (Map.Entry<Integer, Map<Integer, SybSysProcessesEntry>> outerEntry : _cache.entrySet())
			{
				for (Map.Entry<Integer, SybSysProcessesEntry> innerEntry : outerEntry.getValue().entrySet())
				{
					System.out.println("############# " + getClass().getSimpleName() + " ################# SPID=" + outerEntry.getKey() + ", KPID=" + innerEntry.getKey() + ": " + innerEntry.getValue());
				}
			}
		}
		
		long execTimeMs = TimeUtils.msDiffNow(startTime);
		// The time since the last refresh is measured before it is overwritten below.
		String msSinceLastRefreshStr = _lastTotalRefreshTime < 0 ? "-initial-refresh-" : TimeUtils.msToTimeStrShort(TimeUtils.msDiffNow(_lastTotalRefreshTime));
		
		int afterRefreshSpidCount = _cache.size();
		int afterRefreshSpidCountDiff = afterRefreshSpidCount - beforeRefreshSpidCount;
		
		// isCacheExpired and the count are logged before the two fields are updated, so the first
		// refresh logs totalRefreshCount=0.
		_logger.info("Refreshed 'sysprocesses' cache (total refresh) with " + refreshRecords + " entries, which took " + execTimeMs + " ms. "
				+ "Last refresh was done '" + msSinceLastRefreshStr + "' (MM:SS.ms) ago. "
				+ "isCacheExpired=" + isCacheExpired() + ", totalRefreshCount=" + _totalRefreshCount + ""
				+ ", spidCountBeforeRefresh=" + beforeRefreshSpidCount + ", spidCountAfterRefresh=" + afterRefreshSpidCount + ", diff=" + afterRefreshSpidCountDiff);
		
		_totalRefreshCount++;
		// This is stamped after the load finishes, so the time to live and threshold count from
		// the end of the refresh.
		_lastTotalRefreshTime = System.currentTimeMillis();
	}
	
	/**
	 * A kpid of -1 matches any kpid of the spid. Any other value must match exactly. It returns
	 * null when the spid or that kpid is absent.
	 */
	private SybSysProcessesEntry getCachedRecord(int spid, int kpid)
	{
		Map<Integer, SybSysProcessesEntry> kpidEntry = _cache.get(spid);
		if (kpidEntry != null)
		{
			if (kpid == -1)
			{
				// If ONE entry exists -- return that
				//-----------------------------------
				if (kpidEntry.size() == 1)
				{
					// With a single kpid, its entry is returned whatever its kpid value is.
					for (SybSysProcessesEntry entry : kpidEntry.values())
						return entry;
				}
				
				// If MANY entries exists -- return entry with latest login Timestamp
				//--------------------------------------------------------------------
				else
				{
					// Picks the entry with the latest login time. For example, entries at 1000 ms
					// and 2000 ms give the 2000 ms one. Because the comparison is strict, equal
					// times keep whichever the HashMap yields first.
					long loginTs = 0;
					SybSysProcessesEntry returnEntry = null;
					for (SybSysProcessesEntry entry : kpidEntry.values())
					{
						if (entry._loggedindatetime.getTime() > loginTs)
						{
							loginTs = entry._loggedindatetime.getTime();
							returnEntry = entry;
						}
					}
					return returnEntry;
				}
			}
			// kpid row existed if passed value
			else
			{
				SybSysProcessesEntry entry = kpidEntry.get(kpid);
				if (entry != null)
					return entry;
			}
		}
		
		return null;
	}

	/**
	 * The first lookup runs without the lock. Only on a miss does the throttle, and then the
	 * locked refresh, apply.
	 */
	public SybSysProcessesEntry getRecord(Connection conn, int spid, int kpid)
	throws SQLException
	{
		SybSysProcessesEntry cachedRecord = getCachedRecord(spid, kpid);
		if (cachedRecord != null)
			return cachedRecord;

		
		// Check last Entry time
		long msSinceLastRefresh = TimeUtils.msDiffNow(_lastTotalRefreshTime);
		// With the default 500, a miss 200 ms after a refresh returns null without querying, while
		// a miss 600 ms after one triggers a reload.
		if (msSinceLastRefresh < _refreshThresholdInMs)
		{
			_logger.info("Skipping refresh of " + getClass().getSimpleName() + ", (spid=" + spid + ", kpid=" + kpid + ") " 
					+ "due to last refresh was done " + msSinceLastRefresh + " ms ago, and the threshold is " + _refreshThresholdInMs + ". "
					+ "This to not overload when there are SPID's not logged in. "
					+ "This can be changed with Property: " + PROPKEY_refreshThresholdInMs + " = ###");
			return null;
		}
		
		// Wait if some other process is doing a refresh of the cache
		synchronized (this)
		{
			// Get the cached Value
			cachedRecord = getCachedRecord(spid, kpid);
			// Another thread may have refreshed while this one waited for the lock, so the value
			// is read again before reloading. If it is still absent after the reload, as for a
			// process with suid 0, null is returned.
			if (cachedRecord != null)
				return cachedRecord;

			// Refresh all entries in cache
			refreshCache(conn);
			
			
			// Get the cached Value (AFTER doing a cache refresh)
			return getCachedRecord(spid, kpid);
		}
	}


	/**
	 * Get the server roles of all logins, keyed by suid
	 */
	private Map<Integer, List<String>> getSrvRolesMap(Connection conn)
	{
		// Each row is one (suid, role) pair, so a login with three roles gives three rows.
		String sql = "select suid, role_name(srid) from master.dbo.sysloginroles";

		Map<Integer, List<String>> map = new HashMap<>();

		try (Statement stmnt = conn.createStatement())
		{
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				while(rs.next())
				{
					int suid      = rs.getInt(1);
					String roleName     = rs.getString(2);
					
					// The roles are grouped per suid in the order the rows arrive.
					List<String> roleNames = map.get(suid);
					if (roleNames == null)
					{
						roleNames = new ArrayList<>();
						map.put(suid, roleNames);
					}
					
					roleNames.add(roleName);
				}
			}
		}
		catch (SQLException ex)
		{
			// The error is logged and not rethrown, so refreshCache goes on with whatever roles
			// were read.
			_logger.warn("Problems getting ASE Role information using SQL='" + sql + "'. Error=" + ex.getErrorCode() + ", Msg='" + ex.getMessage() + "'.");
		}

		return map;
	}

	
	//##########################################################################
	//### INNER CLASS
	//##########################################################################
	public static class SybSysProcessesEntry
	{
		/**
		 * Fields are package-private and filled directly by refreshCache. There are no setters.
		 */
		int       _spid;
		int       _kpid;
		int       _suid;
		String    _login_name;
		String    _hostname;
		String    _program_name;
		String    _hostprocess;
		int       _dbid;
		String    _dbname;
		int       _uid;
		int       _gid;
		int       _fid;
		int       _origsuid;
		String    _origin_login_name;
		String    _clientname;
		String    _clienthostname;
		String    _clientapplname;
		Timestamp _loggedindatetime;
		String    _ipaddr;

		/**
		 * These are the login's server role names joined by toCommaStr, looked up by _suid at
		 * refresh time.
		 */
		String    _roleNames;
		
		
		public int       getSpid()              {return _spid;}
		public int       getKpid()              {return _kpid;}
		public int       getSuid()              {return _suid;}
		public String    getLoginName()         {return _login_name;}
		public String    getHostName()          {return _hostname;}
		public String    getProgramName()       {return _program_name;}
		public String    getHostProcess()       {return _hostprocess;}
		public int       getDbid()              {return _dbid;}
		public String    getDbname()            {return _dbname;}
		public int       getUid()               {return _uid;}
		public int       getGid()               {return _gid;}
		public int       getFid()               {return _fid;}
		public int       getOrigSuid()          {return _origsuid;}
		public String    getOriginLoginName()   {return _origin_login_name;}
		public String    getClientName()        {return _clientname;}
		public String    getClientHostName()    {return _clienthostname;}
		public String    getClientApplName()    {return _clientapplname;}
		public Timestamp getLoggedinDatetime()  {return _loggedindatetime;}
		public String    getIpaddr()            {return _ipaddr;}
		public String    getRoleNames()         {return _roleNames;}

		/**
		 * Writes a nested object under the field name "sysProcessesInfo". The caller must already
		 * have a JSON object open on gen.
		 */
		public void createJsonForRecord(JsonGenerator gen)
		throws IOException
		{
			gen.writeFieldName("sysProcessesInfo");
			
			gen.writeStartObject();

			gen.writeNumberField("spid"             , _spid);
			gen.writeNumberField("kpid"             , _kpid);
			gen.writeNumberField("suid"             , _suid);
			gen.writeStringField("loginName"        , _login_name);
			gen.writeStringField("hostName"         , _hostname);
			gen.writeStringField("programName"      , _program_name);
			gen.writeStringField("hostProcess"      , _hostprocess);
			gen.writeNumberField("dbid"             , _dbid);
			gen.writeStringField("dbname"           , _dbname);
			gen.writeNumberField("uid"              , _uid);
			gen.writeNumberField("gid"              , _gid);
			gen.writeNumberField("fid"              , _fid);
			gen.writeNumberField("origSuid"         , _origsuid);
			gen.writeStringField("originLoginName"  , _origin_login_name);
			gen.writeStringField("clientName"       , _clientname);
			gen.writeStringField("clientHostName"   , _clienthostname);
			gen.writeStringField("clientApplName"   , _clientapplname);
			// The login time is written as ISO 8601 text rather than a number.
			gen.writeStringField("loggedinDatetime" , TimeUtils.toStringIso8601(_loggedindatetime));
			gen.writeStringField("ipaddr"           , _ipaddr);
			
			gen.writeStringField("roleNames"        , _roleNames);

			gen.writeEndObject();
		}
			
		/**
		 * The identity is spid plus kpid only, matching the two keys of the cache map. Other
		 * fields do not affect equality.
		 */
		@Override
		public int hashCode()
		{
			return Objects.hash(_kpid, _spid);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SybSysProcessesEntry other = (SybSysProcessesEntry) obj;
			return _kpid == other._kpid && _spid == other._spid;
		}

		@Override
		public String toString()
		{
			return "SybSysProcessesEntry [spid=" + _spid + ", kpid=" + _kpid + ", suid=" + _suid 
					+ ", login_name='" + _login_name + "', hostname='" + _hostname + "', program_name='" + _program_name + "'" 
					+ ", hostprocess='" + _hostprocess + "', dbid=" + _dbid + ", dbname='" + _dbname + "'" 
					+ ", uid=" + _uid + ", gid=" + _gid + ", fid=" + _fid + ", origsuid=" + _origsuid 
					+ ", origin_login_name='" + _origin_login_name + "', clientname='" + _clientname + "', clienthostname='" + _clienthostname + "'" 
					+ ", clientapplname='" + _clientapplname + "', loggedindatetime='" + _loggedindatetime + "', ipaddr=" + _ipaddr 
					+ "]";
		}
	}
}
