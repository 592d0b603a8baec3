/*
 * A Properties with typed getters and one shared instance. getCombinedConfiguration returns the
 * same object to every caller for the life of the process, so a property set on it anywhere is
 * seen by all readers. The getters fall back to the default when the key is missing or blank, and
 * trim the value before parsing. A non-numeric value makes getIntProperty or getLongProperty throw
 * NumberFormatException.
 */
package sek.ase.auditor.utils;

import java.util.Properties;

/**
 * The service's properties. The start loads the configuration file into the one process-wide
 * instance that getCombinedConfiguration() returns.
 */
public class Configuration
extends Properties
{
	private static final long serialVersionUID = 1L;

	private static final Configuration _combinedConfiguration = new Configuration();

	/** Never null; empty until the configuration file is loaded into it. */
	public static Configuration getCombinedConfiguration()
	{
		return _combinedConfiguration;
	}

	public int getIntProperty(String key, int defaultValue)
	{
		String val = getProperty(key);
		return StringUtil.isNullOrBlank(val) ? defaultValue : Integer.parseInt(val.trim());
	}

	public long getLongProperty(String key, long defaultValue)
	{
		String val = getProperty(key);
		return StringUtil.isNullOrBlank(val) ? defaultValue : Long.parseLong(val.trim());
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String val = getProperty(key);
		// Boolean.parseBoolean gives true only for "true" in any case; "yes" gives false, not the
		// default.
		return StringUtil.isNullOrBlank(val) ? defaultValue : Boolean.parseBoolean(val.trim());
	}
}
