/*
 * Looks up texts in a bundle loaded once when the class is initialized, optionally formatting them
 * with MessageFormat.
 */
package com.dorratra.introscope.gcmonitor.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts and metric name parts of the GC Monitor, from its messages bundle.
 */
public class Messages
{
	private static final ResourceBundle kBundle = ResourceBundle.getBundle("com.dorratra.introscope.gcmonitor.ui.messages"); //$NON-NLS-1$

	private Messages()
	{
	}

	public static String getString(String key)
	{
		try
		{
			return kBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key wrapped in exclamation marks, for example "!title!",
			// instead of throwing, so the formatting overload still runs.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object[] arguments)
	{
		return MessageFormat.format(getString(key), arguments);
	}
}
