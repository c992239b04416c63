/*
 * Carries its text as an ILocalizableMessage; the IClassSchemaPolicy methods throw it when a name
 * breaks the schema's rules.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A name, descriptor or signature that does not follow the rules of its class schema.
 */
public class ClassFileException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public ClassFileException(ILocalizableMessage message)
	{
		super(message);
	}
}
