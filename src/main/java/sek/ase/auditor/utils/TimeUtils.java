/*
 * Static helpers for elapsed time and for timestamp text in logs, JSON fields and file names; each
 * date format is built anew per call, since SimpleDateFormat is not safe to share between threads,
 * and uses the JVM's default time zone.
 */
package sek.ase.auditor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
	public static long secondsDiffNow(long startTimeMs)
	{
		return msDiffNow(startTimeMs) / 1000;
	}

	public static long msDiffNow(long startTimeMs)
	{
		return System.currentTimeMillis() - startTimeMs;
	}

	/** "HH:MM:SS.mmm" */
	public static String msToTimeStr(long ms)
	{
		// For example, 3_725_004 ms is 1 hour plus 125_004 ms; the remainder gives "02:05.004", so
		// the whole gives "01:02:05.004".
		return String.format("%02d:%s", ms / 3_600_000, msToTimeStrShort(ms % 3_600_000));
	}

	/** "MM:SS.mmm", minutes not wrapped at the hour */
	public static String msToTimeStrShort(long ms)
	{
		return String.format("%02d:%02d.%03d", ms / 60_000, (ms / 1000) % 60, ms % 1000);
	}

	/** Such as "2026-12-15T18:21:56.123+01:00"; null gives null. */
	public static String toStringIso8601(Timestamp ts)
	{
		return ts == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(ts);
	}

	/** Such as "20261215_182156_123" */
	public static String getCurrentTimeForFileNameYmdHmsMs()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
	}
}
