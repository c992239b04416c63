/*
 * Reports a refused method name through a localized message that quotes the whole text it was
 * given.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class InvalidMethodNameException extends ClassFileException
{
	private static final long serialVersionUID = 1L;

	public InvalidMethodNameException(String methodName)
	{
		super(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Method_Name", methodName, false));
	}
}
