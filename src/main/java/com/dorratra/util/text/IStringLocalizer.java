/*
 * Offers two lookups: one returns the text of a key, and the other formats that text with string
 * arguments.
 */
package com.dorratra.util.text;

/**
 * Turns message keys into text for the user.
 */
public interface IStringLocalizer
{
	public String IStringLocalizer_getLocalizedString(String key);

	/**
	 * The text of key with {0}, {1}, ... replaced by the arguments, as java.text.MessageFormat does.
	 */
	public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments);
}
