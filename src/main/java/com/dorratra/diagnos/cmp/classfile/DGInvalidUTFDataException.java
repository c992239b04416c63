/*
 * Rejects malformed UTF data in a class file. It has a fixed message and falls under invalid class
 * files.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class DGInvalidUTFDataException extends DGInvalidClassFileException {

	private static final long serialVersionUID = 1L;

	public DGInvalidUTFDataException() {
		super("Invalid UTF data in class file", new SimpleLocalizableMessage("Diagnos_Exception_Invalid_UTF_Data"));
	}
}
