/*
 * Carries a fixed English message and a localizable message key, both passed to
 * DGClassModificationException; the class adds no state of its own.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * A string added to the constant pool is longer than 65535 bytes in modified UTF-8.
 */
public class DGUtfDataTooLongException extends DGClassModificationException
{
	private static final long serialVersionUID = 1L;

	public DGUtfDataTooLongException()
	{
		super("UTF data too long", new SimpleLocalizableMessage("Diagnos_Exception_Utf_Data_Too_Long"));
	}
}
