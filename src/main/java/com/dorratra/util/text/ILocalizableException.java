/*
 * Lets callers get the localizable message of any exception that has one, whatever its class.
 */
package com.dorratra.util.text;

/**
 * An exception whose message is an ILocalizableMessage.
 */
public interface ILocalizableException
{
	public ILocalizableMessage ILocalizableException_getLocalizableMessage();
}
