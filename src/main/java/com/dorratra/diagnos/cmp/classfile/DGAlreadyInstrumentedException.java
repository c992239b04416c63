/*
 * Parent of both the class-level and the method-level already-instrumented exceptions, so one
 * catch clause handles either.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;

public class DGAlreadyInstrumentedException extends DGClassModificationException {

	private static final long serialVersionUID = 1L;

	public DGAlreadyInstrumentedException(String message, ILocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}
