/*
 * Static string helpers for literal replacement, splitting a separated list into trimmed items,
 * character substitution and an emptiness test; each accepts a null source string.
 */
package com.dorratra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers that Java 1.4 lacked.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * Replaces every occurrence of target in source by replacement, taking both literally.
	 */
	public static String replace(String source, String target, String replacement)
	{
		// An empty target would match before every character, so it and a null target leave source
		// as it is.
		if (source == null || target == null || target.length() == 0)
			return source;
		return source.replace(target, replacement);
	}

	/**
	 * Splits list at each separator; the items are trimmed and empty ones left out.
	 */
	public static String[] parseList(String list, String separator)
	{
		List<String> items = new ArrayList<String>();
		if (list != null)
		{
			int start = 0;
			while (start <= list.length())
			{
				int end = list.indexOf(separator, start);
				if (end == -1)
					end = list.length();
				String item = list.substring(start, end).trim();
				if (item.length() > 0)
					items.add(item);
				// Example: "a, ,b," with "," gives {"a", "b"}; the last pass starts at the end,
				// finds no separator and skips the empty tail.
				start = end + separator.length();
			}
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Returns value with each of the illegal characters replaced by replacement.
	 */
	public static String replaceIllegalChars(String value, char[] illegalChars, char replacement)
	{
		if (value == null)
			return null;
		for (int i = 0; i < illegalChars.length; i++)
			value = value.replace(illegalChars[i], replacement);
		return value;
	}

	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}
}
