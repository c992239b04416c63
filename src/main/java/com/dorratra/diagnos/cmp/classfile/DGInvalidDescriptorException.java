/*
 * Rejects a descriptor that cannot be read. It has a fixed message and falls under invalid class
 * files.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGInvalidDescriptorException extends DGInvalidClassFileException {

	private static final long serialVersionUID = 1L;

	public DGInvalidDescriptorException() {
		super("Invalid descriptor", new SimpleLocalizableMessage("Diagnos_Exception_Invalid_Descriptor"));
	}
}
