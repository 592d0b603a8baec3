/*
 * Holds one audit-trail event as a single SybAuditEntry and writes it as flat JSON fields.
 * setSybAuditEntry builds a fresh entry from the row's columns, replacing any earlier one. When an
 * event's extra info spans several rows, the later rows' text goes into the entry through
 * addExtraInfo. normalizeExtraInfo joins that text and must run before the JSON is written,
 * because createJsonForRecord writes only the entry's extrainfo field.
 */
package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import sek.ase.auditor.utils.TimeUtils;

/**
 * One event of ASE's audit trail, as audit_collector() returns it.
 */
public class AuditRecordSybAudit
extends AuditRecord
{
	/**
	 * Null until setSybAuditEntry; isEmpty reports that. createJsonForRecord reads it without a
	 * check, so only a record with an entry may be written.
	 */
	private SybAuditEntry _sybAuditEntry;

	public void setSybAuditEntry(String eventName, int event, int eventmod, int spid, Timestamp eventtime, int sequence, int suid, int dbid, int objid, String xactid, String loginname, String dbname, String objname, String objowner, String extrainfo, int nodeid)
	{
		SybAuditEntry e = new SybAuditEntry();
		e._eventName = eventName;
		e._event     = event;
		e._eventmod  = eventmod;
		e._spid      = spid;
		e._eventtime = eventtime;
		e._sequence  = sequence;
		e._suid      = suid;
		e._dbid      = dbid;
		e._objid     = objid;
		e._xactid    = xactid;
		e._loginname = loginname;
		e._dbname    = dbname;
		e._objname   = objname;
		e._objowner  = objowner;
		e._extrainfo = extrainfo;
		e._nodeid    = nodeid;
		_sybAuditEntry = e;
	}

	public SybAuditEntry getSybAuditEntry()
	{
		return _sybAuditEntry;
	}

	@Override
	public boolean isEmpty()
	{
		return _sybAuditEntry == null;
	}

	@Override
	protected void createJsonForRecord(JsonGenerator gen)
	throws IOException
	{
		// The int columns go out as JSON numbers; eventtime goes through TimeUtils, so a null
		// timestamp stays null.
		SybAuditEntry e = _sybAuditEntry;
		gen.writeStringField("eventName", e._eventName);
		gen.writeNumberField("event"    , e._event);
		gen.writeNumberField("eventmod" , e._eventmod);
		gen.writeNumberField("spid"     , e._spid);
		gen.writeStringField("eventtime", TimeUtils.toStringIso8601(e._eventtime));
		gen.writeNumberField("sequence" , e._sequence);
		gen.writeNumberField("suid"     , e._suid);
		gen.writeNumberField("dbid"     , e._dbid);
		gen.writeNumberField("objid"    , e._objid);
		gen.writeStringField("xactid"   , e._xactid);
		gen.writeStringField("loginname", e._loginname);
		gen.writeStringField("dbname"   , e._dbname);
		gen.writeStringField("objname"  , e._objname);
		gen.writeStringField("objowner" , e._objowner);
		gen.writeStringField("extrainfo", e._extrainfo);
		gen.writeNumberField("nodeid"   , e._nodeid);
	}

	public static class SybAuditEntry
	{
		private String    _eventName;
		private int       _event;
		private int       _eventmod;
		private int       _spid;
		private Timestamp _eventtime;
		private int       _sequence;
		private int       _suid;
		private int       _dbid;
		private int       _objid;
		private String    _xactid;
		private String    _loginname;
		private String    _dbname;
		private String    _objname;
		private String    _objowner;
		private String    _extrainfo;
		private int       _nodeid;

		/** extrainfo of the continuation rows, by sequence */
		private Map<Integer, String> _extraInfoParts = new TreeMap<>();

		public int getSpid()
		{
			return _spid;
		}

		/** The extrainfo of a continuation row (sequence above 1) of this event. */
		public void addExtraInfo(String extrainfo, int sequence)
		{
			_extraInfoParts.put(sequence, extrainfo);
		}

		/** Makes the extra info the whole text: the first row's, then the continuation parts in sequence order. */
		public void normalizeExtraInfo()
		{
			// For example, first-row text "abc" with parts {3: "ghi", 2: "def"} becomes
			// "abcdefghi". Clearing the parts afterwards means a second call leaves the text
			// unchanged.
			StringBuilder sb = new StringBuilder(_extrainfo);
			for (String part : _extraInfoParts.values())
				sb.append(part);
			_extrainfo = sb.toString();
			_extraInfoParts.clear();
		}
	}
}
