/*
 * Small static string helpers for configuration checks, log text and aligned printouts, keeping no
 * state.
 */
package sek.ase.auditor.utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StringUtil
{
	public static boolean isNullOrBlank(String str)
	{
		// trim removes every character up to the space, so a string of only spaces or tabs counts
		// as blank.
		return str == null || str.trim().isEmpty();
	}

	public static boolean hasValue(String str)
	{
		return ! isNullOrBlank(str);
	}

	/** null-safe trim */
	public static String trim(String str)
	{
		return str == null ? null : str.trim();
	}

	/** The string padded on the right with spaces to len characters, for aligned printouts. */
	public static String left(String str, int len)
	{
		// rightPad never truncates: a string already longer than len comes back unchanged, and
		// null stays null.
		return StringUtils.rightPad(str, len);
	}

	/** The string within quotes, then padded on the right to len characters. */
	public static String left(String str, int len, String quote)
	{
		// The quotes count toward len: left("ab", 6, "'") gives "'ab'" plus two spaces.
		return left(quote + str + quote, len);
	}

	/** Such as "0x01AB"; null bytes give null. */
	public static String bytesToHex(String prefix, byte[] bytes, boolean toUpperCase)
	{
		if (bytes == null)
			return null;

		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		for (byte b : bytes)
			sb.append(String.format(toUpperCase ? "%02X" : "%02x", b));
		return sb.toString();
	}

	/** "a, b"; a null list gives "". */
	public static String toCommaStr(List<String> list)
	{
		return toCommaStrQuoted("", list);
	}

	/** "'a', 'b'" with quote "'"; a null list gives "". */
	public static String toCommaStrQuoted(String quote, List<String> list)
	{
		if (list == null)
			return "";

		StringBuilder sb = new StringBuilder();
		for (String str : list)
			sb.append(sb.length() == 0 ? "" : ", ").append(quote).append(str).append(quote);
		return sb.toString();
	}
}
