/*
 * Roots this package's class exception hierarchy. Subclasses only choose messages, and both
 * messages pass straight to ALocalizableException.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A class could not be read, changed or written. The plain message is for logs, the localizable
 * one for the user.
 */
public class DGClassException extends ALocalizableException {

	private static final long serialVersionUID = 1L;

	public DGClassException(String message, ILocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}
