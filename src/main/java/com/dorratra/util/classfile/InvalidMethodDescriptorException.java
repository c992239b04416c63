/*
 * Reports a method descriptor that cannot be parsed, quoting the whole refused text in a localized
 * message.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class InvalidMethodDescriptorException extends ClassFileException
{
	private static final long serialVersionUID = 1L;

	public InvalidMethodDescriptorException(String descriptor)
	{
		super(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Method_Descriptor", descriptor, false));
	}
}
