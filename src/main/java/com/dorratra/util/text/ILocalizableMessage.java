/*
 * Implementations build their text from the localizer passed in, so one message object can be
 * rendered by different localizers.
 */
package com.dorratra.util.text;

/**
 * A message that is put into words only when a localizer is at hand.
 */
public interface ILocalizableMessage
{
	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer);
}
