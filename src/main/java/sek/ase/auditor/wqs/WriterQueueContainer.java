/*
 * Groups the records of one collector sample with the header they share. The header is fixed in
 * the constructor, and add stamps it on each record, so every record in a container writes the
 * same sampleTime and server names. WriterQueueHandler hands whole containers to the writers,
 * which read the records through getRecords.
 */
package sek.ase.auditor.wqs;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import sek.ase.auditor.collectors.records.AuditRecord;

/**
 * The records of one collector sample, with the header that they share.
 */
public class WriterQueueContainer
{
	private HeaderInfo        _headerInfo;
	private List<AuditRecord> _records = new ArrayList<>();

	public WriterQueueContainer(HeaderInfo headerInfo)
	{
		_headerInfo = headerInfo;
	}

	/**
	 * Returns the container's own list, so a caller that changes it changes what the writers get.
	 */
	public List<AuditRecord> getRecords()    { return _records; }
	public boolean           isEmpty()       { return _records.isEmpty(); }
	public int               size()          { return _records.size(); }

	/** Adds the record and hands it this container's header. */
	public void add(AuditRecord record)
	{
		// A record added to a second container keeps only the later container's header.
		record.setHeaderInfo(_headerInfo);
		_records.add(record);
	}

	public static class HeaderInfo
	{
		private Timestamp _sampleTime;
		private String    _aseServerName;
		private String    _aseHostName;

		public HeaderInfo(Timestamp sampleTime, String aseServerName, String aseHostName)
		{
			_sampleTime    = sampleTime;
			_aseServerName = aseServerName;
			_aseHostName   = aseHostName;
		}

		public Timestamp getSampleTime()    { return _sampleTime; }
		public String    getAseServerName() { return _aseServerName; }
		public String    getAseHostName()   { return _aseHostName; }
	}
}
