/*
 * Base of the records that the writers consume. A subclass holds one event's fields and writes
 * them through createJsonForRecord. This class carries the header of the WriterQueueContainer the
 * record was added to and, optionally, the session's sysprocesses entry. createJson wraps all
 * three in one JSON object: header fields first, then the subclass fields, then the session
 * fields, each part left out when its source is unset.
 */
package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import sek.ase.auditor.collectors.SybSysProcessesCache;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;

/**
 * What every writer consumes: one audited event, the header of the container it came in, and the
 * sysprocesses row of its session.
 */
public abstract class AuditRecord
{
	/**
	 * Set by WriterQueueContainer.add; a record never added to a container stays null here, and
	 * its JSON has no aseServerName, aseHostName or sampleTime.
	 */
	private WriterQueueContainer.HeaderInfo           _headerInfo;
	private SybSysProcessesCache.SybSysProcessesEntry _sybSysProcessesEntry;

	public abstract boolean isEmpty();

	/** Writes the record's own fields into the object that createJson opened. */
	protected abstract void createJsonForRecord(JsonGenerator gen) throws IOException;

	public void setHeaderInfo(WriterQueueContainer.HeaderInfo headerInfo)
	{
		_headerInfo = headerInfo;
	}

	/** May be null, then the JSON has no sysProcessesInfo. */
	public void setSybSysProcessesEntry(SybSysProcessesCache.SybSysProcessesEntry entry)
	{
		_sybSysProcessesEntry = entry;
	}

	/** Writes the record as one JSON object. */
	public void createJson(JsonGenerator gen)
	throws IOException
	{
		gen.writeStartObject();

		if (_headerInfo != null)
		{
			gen.writeStringField("aseServerName", _headerInfo.getAseServerName());
			gen.writeStringField("aseHostName"  , _headerInfo.getAseHostName());
			gen.writeStringField("sampleTime"   , TimeUtils.toStringIso8601(_headerInfo.getSampleTime()));
		}

		// The subclass and the sysprocesses entry write their fields into the object already
		// opened, so neither may write its own start or end of object.
		createJsonForRecord(gen);

		if (_sybSysProcessesEntry != null)
			_sybSysProcessesEntry.createJsonForRecord(gen);

		gen.writeEndObject();
	}
}
