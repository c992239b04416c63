/*
 * ClassFileException for a malformed class name, built from a fixed message key with the offending
 * name as argument.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class InvalidClassNameException extends ClassFileException
{
	private static final long serialVersionUID = 1L;

	public InvalidClassNameException(String className)
	{
		super(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Class_Name", className, false));
	}
}
