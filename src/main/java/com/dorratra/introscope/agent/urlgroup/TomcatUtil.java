/*
 * Splits a query string on '&' into name=value pairs and URL-decodes each side. Each value is
 * appended to the String[] the caller's map keeps under its name, and the array grows by one for
 * each repeat of that name.
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Parses request parameters the way the servlet container does.
 */
public class TomcatUtil
{
	/**
	 * Adds each name=value pair of the query string to the map, both URL-decoded in the encoding;
	 * a value is a String[] holding the values of that name in order. A pair without "=" has the
	 * value "".
	 */
	public static void parseParameters(Map map, String data, String encoding) throws UnsupportedEncodingException
	{
		if (data == null || data.length() == 0)
		{
			return;
		}
		int start = 0;
		// Using <= lets the last pair run when no '&' follows it; start then becomes length + 1
		// and the loop ends. Example: "a=1&&a=2" gives a -> {"1","2"}, because end > start skips
		// the empty piece between the two '&'.
		while (start <= data.length())
		{
			int end = data.indexOf('&', start);
			if (end < 0)
			{
				end = data.length();
			}
			if (end > start)
			{
				String pair = data.substring(start, end);
				int equals = pair.indexOf('=');
				String name = (equals < 0) ? pair : pair.substring(0, equals);
				String value = (equals < 0) ? "" : pair.substring(equals + 1);
				name = URLDecoder.decode(name, encoding);
				value = URLDecoder.decode(value, encoding);
				// A pair whose decoded name is empty, such as "=x", is dropped.
				if (name.length() > 0)
				{
					String[] old = (String[]) map.get(name);
					String[] values;
					if (old == null)
					{
						values = new String[] { value };
					}
					else
					{
						values = new String[old.length + 1];
						System.arraycopy(old, 0, values, 0, old.length);
						values[old.length] = value;
					}
					map.put(name, values);
				}
			}
			start = end + 1;
		}
	}
}
