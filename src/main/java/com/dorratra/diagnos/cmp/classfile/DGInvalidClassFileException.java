/*
 * Groups class files that cannot be parsed. The incomplete-file, bad-descriptor and bad-UTF
 * exceptions are its subclasses.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGInvalidClassFileException extends DGClassLoadingException {

	private static final long serialVersionUID = 1L;

	/**
	 * Uses a general message for malformed input without a more specific kind.
	 */
	public DGInvalidClassFileException() {
		super("Invalid class file", new SimpleLocalizableMessage("Diagnos_Exception_Invalid_Class_File"));
	}

	public DGInvalidClassFileException(String message, ILocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}
