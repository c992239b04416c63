/*
 * Parses and holds key-value attributes in a LinkedHashMap. The encoded constructor calls put for
 * each pair, so a repeated key keeps its first position but takes its last value.
 */
package com.dorratra.util.properties;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named parameters of one tracer, as its directive gives them. Keys keep the order in which
 * they were put.
 */
public class AttributeListing
{
	private static final String kPairSeparator = "&";
	private static final char kValueSeparator = '=';

	private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();

	public AttributeListing()
	{
	}

	/**
	 * Reads the "key=value&key=value" form that the compiler writes for a tracer. A pair without
	 * '=' gets an empty value; the value runs from the first '=' to the next '&'.
	 */
	public AttributeListing(String encoded)
	{
		if (encoded == null)
			return;
		int start = 0;
		// Example: "a=1&b&&c=x=y" gives a="1", b="" and c="x=y", and the empty pair between the
		// two '&' is skipped. The <= test lets the loop read a last pair that ends at the end of
		// the string, and stops it once start has passed the end.
		while (start <= encoded.length())
		{
			int end = encoded.indexOf(kPairSeparator, start);
			if (end == -1)
				end = encoded.length();
			String pair = encoded.substring(start, end);
			if (pair.length() != 0)
			{
				int equals = pair.indexOf(kValueSeparator);
				if (equals == -1)
					put(pair, "");
				else
					put(pair.substring(0, equals), pair.substring(equals + 1));
			}
			start = end + kPairSeparator.length();
		}
	}

	/**
	 * The value of key, or null if there is none.
	 */
	public String get(String key)
	{
		return fAttributes.get(key);
	}

	public void put(String key, String value)
	{
		fAttributes.put(key, value);
	}

	/**
	 * The keys, as Strings.
	 */
	public Iterator<String> getKeys()
	{
		// Iterates over the live key set of the map.
		return fAttributes.keySet().iterator();
	}
}
