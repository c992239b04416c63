/*
 * Wraps one key that takes no arguments. The key is localized when asked and shown bare by
 * toString.
 */
package com.dorratra.util.text;

/**
 * A message that is the text of one key.
 */
public class SimpleLocalizableMessage implements ILocalizableMessage
{
	private final String fKey;

	public SimpleLocalizableMessage(String key)
	{
		fKey = key;
	}

	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getLocalizedString(fKey);
	}

	public String toString()
	{
		return fKey;
	}
}
