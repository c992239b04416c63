/*
 * Has fixed messages. The no-argument constructor supplies the log text and the localization key,
 * so every instance reads the same.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGClassAlreadyInstrumentedException extends DGAlreadyInstrumentedException {

	private static final long serialVersionUID = 1L;

	public DGClassAlreadyInstrumentedException() {
		super("Class already instrumented", new SimpleLocalizableMessage("Diagnos_Exception_Class_Already_Instrumented"));
	}
}
