/*
 * Signals a class file that ends too early. It is an invalid class file, so handlers for that type
 * catch it too.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGIncompleteClassFileException extends DGInvalidClassFileException {

	private static final long serialVersionUID = 1L;

	public DGIncompleteClassFileException() {
		super("Incomplete class file", new SimpleLocalizableMessage("Diagnos_Exception_Incomplete_Class_File"));
	}
}
