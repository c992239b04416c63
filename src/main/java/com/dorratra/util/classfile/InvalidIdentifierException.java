/*
 * Reports a name that breaks the Java identifier rules. It keeps the refused text for callers,
 * next to the localized message built from it.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class InvalidIdentifierException extends ClassFileException
{
	private static final long serialVersionUID = 1L;

	private final String fIdentifier;

	public InvalidIdentifierException(String identifier)
	{
		super(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Identifier", identifier, false));
		fIdentifier = identifier;
	}

	public String getIdentifier()
	{
		return fIdentifier;
	}
}
