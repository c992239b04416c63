/*
 * Extends java.util.Properties with typed readers and list readers, built on getTrimmedProperty.
 * The indexed read, write and condense methods all use one key scheme: key + "." + index. The
 * plain readers never warn. The safe readers take a feedback channel and a localizer, and warn
 * with a formatted message that gives the key, the text and the default.
 */
package com.dorratra.util.properties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Properties with typed readers and lists kept under indexed keys: key.1, key.2, ...
 * The plain readers give the default for a missing or unreadable value; the safe readers also
 * warn about an unreadable one.
 */
public class IndexedProperties extends java.util.Properties
{
	private static final long serialVersionUID = 4180331623950273615L;

	private static final String kIndexSeparator = ".";

	public IndexedProperties()
	{
		super();
	}

	/**
	 * The value without leading and trailing white space, or null if the key is absent.
	 */
	public String getTrimmedProperty(String key)
	{
		String value = getProperty(key);
		// A value of only white space becomes "", not null, so the typed readers treat it as
		// unparsable text.
		return (value == null) ? null : value.trim();
	}

	public String getTrimmedProperty(String key, String defaultValue)
	{
		String value = getTrimmedProperty(key);
		return (value == null) ? defaultValue : value;
	}

	public boolean getBooleanProperty(String key)
	{
		return getBooleanProperty(key, false);
	}

	/**
	 * "true" or "false" in any case; anything else gives defaultValue.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		// parseBoolean also answers null for an absent key, so an absent value and an unrecognized
		// one both give the default.
		Boolean value = parseBoolean(getTrimmedProperty(key));
		return (value == null) ? defaultValue : value.booleanValue();
	}

	public int getIntProperty(String key)
	{
		return getIntProperty(key, 0);
	}

	public int getIntProperty(String key, int defaultValue)
	{
		try
		{
			String value = getTrimmedProperty(key);
			// Example: " 42 " gives 42, while "4.2" and "3000000000" give defaultValue; the second
			// is beyond the range of an int.
			return (value == null) ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getLongProperty(String key)
	{
		return getLongProperty(key, 0L);
	}

	public long getLongProperty(String key, long defaultValue)
	{
		try
		{
			String value = getTrimmedProperty(key);
			// Here "3000000000" parses, because it fits in a long.
			return (value == null) ? defaultValue : Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Like getBooleanProperty, but a value that is neither "true" nor "false" is reported.
	 */
	public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		String text = getTrimmedProperty(key);
		if (text == null)
			return defaultValue;
		Boolean value = parseBoolean(text);
		if (value == null)
		{
			// The pattern receives the key, the trimmed text and the default, in that order.
			feedback.warn(localizer.IStringLocalizer_getFormattedLocalizedString("Indexed_Properties_Invalid_Boolean_Value",
				key, text, String.valueOf(defaultValue)));
			return defaultValue;
		}
		return value.booleanValue();
	}

	/**
	 * The value as an int above zero. A value that is not such a number is reported and gives
	 * defaultValue.
	 */
	public int safeGetPositiveIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		String text = getTrimmedProperty(key);
		if (text == null)
			return defaultValue;
		int value = 0;
		try
		{
			value = Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			// reported below, as zero is
		}
		// Zero, negative numbers and unparsable text such as "abc" all land here, and the warning
		// shows the trimmed text.
		if (value <= 0)
		{
			feedback.warn(localizer.IStringLocalizer_getFormattedLocalizedString("Indexed_Properties_Invalid_Positive_Integer_Value",
				key, text, String.valueOf(defaultValue)));
			return defaultValue;
		}
		return value;
	}

	/**
	 * The value split at separator, each item trimmed and empty items left out; defaultValue if
	 * the key is absent.
	 */
	public String[] safeGetSeparatedProperty(String key, String separator, String[] defaultValue)
	{
		String value = getProperty(key);
		// Unlike the other readers, this one passes the untrimmed value to StringUtils.parseList.
		// A present but empty value also goes to parseList and does not give defaultValue.
		return (value == null) ? defaultValue : StringUtils.parseList(value, separator);
	}

	/**
	 * The values of key.1, key.2, ... up to the first index that is absent.
	 */
	public String[] getIndexedProperties(String key)
	{
		List<String> values = new ArrayList<String>();
		for (int i = 1; ; i++)
		{
			// Example: with key.1, key.2 and key.4 set, the result holds two values and key.4 is
			// never read.
			String value = getProperty(indexedKey(key, i));
			if (value == null)
				break;
			values.add(value);
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Stores values as key.1, key.2, ..., and removes the indexed entries beyond them that an
	 * earlier, longer list left.
	 */
	public void putIndexedProperties(String key, String[] values)
	{
		// Clearing comes first and starts just past the new length. With key.1 to key.5 stored and
		// two new values, key.3, key.4 and key.5 are removed, then key.1 and key.2 are
		// overwritten. The loop stops at the first index missing from the table.
		for (int i = values.length + 1; containsKey(indexedKey(key, i)); i++)
			remove(indexedKey(key, i));
		for (int i = 0; i < values.length; i++)
			setProperty(indexedKey(key, i + 1), values[i]);
	}

	/**
	 * The trimmed values of every key.N (N a number), in the order of N, with the gaps between
	 * the numbers closed up; null if there is none.
	 */
	public String[] getAndCondenseAllTrimmedIndexedProperties(String key)
	{
		String prefix = key + kIndexSeparator;
		Map<Long, String> byIndex = new TreeMap<Long, String>();
		// propertyNames also lists the names that come from defaults.
		for (Enumeration<?> names = propertyNames(); names.hasMoreElements(); )
		{
			String name = (String) names.nextElement();
			if (name.startsWith(prefix))
			{
				try
				{
					// The TreeMap sorts the numeric keys by value, so key.10 comes after key.2.
					// "key.007" and "key.7" both map to 7, and whichever the enumeration gives
					// last wins.
					byIndex.put(Long.valueOf(name.substring(prefix.length())), getTrimmedProperty(name));
				}
				catch (NumberFormatException e)
				{
					// not an indexed key, such as key.other
				}
			}
		}
		if (byIndex.isEmpty())
			return null;
		// Example: key.3=" a " and key.10="b" give {"a", "b"}.
		return byIndex.values().toArray(new String[byIndex.size()]);
	}

	private static String indexedKey(String key, int index)
	{
		return key + kIndexSeparator + index;
	}

	/**
	 * Answers null for null or for any other text; each caller turns null into its own default.
	 */
	private static Boolean parseBoolean(String text)
	{
		if ("true".equalsIgnoreCase(text))
			return Boolean.TRUE;
		if ("false".equalsIgnoreCase(text))
			return Boolean.FALSE;
		return null;
	}
}
