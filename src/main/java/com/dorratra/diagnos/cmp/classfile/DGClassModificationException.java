/*
 * Covers failures while changing a class. It parents the already-instrumented exceptions and the
 * skipped-class exception.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGClassModificationException extends DGClassException {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies general messages for when no more specific reason is given.
	 */
	public DGClassModificationException() {
		super("Class could not be modified", new SimpleLocalizableMessage("Diagnos_Exception_Class_Modification"));
	}

	public DGClassModificationException(String message, ILocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}
