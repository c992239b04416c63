/*
 * Has fixed messages. It is the method-level sibling of the class-level already-instrumented
 * exception.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGMethodAlreadyInstrumentedException extends DGAlreadyInstrumentedException {

	private static final long serialVersionUID = 1L;

	public DGMethodAlreadyInstrumentedException() {
		super("Method already instrumented", new SimpleLocalizableMessage("Diagnos_Exception_Method_Already_Instrumented"));
	}
}
