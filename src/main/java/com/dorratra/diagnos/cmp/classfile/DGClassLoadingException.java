/*
 * Branches off for failures while reading a class and parents the invalid-class-file exceptions.
 * It adds nothing but its type.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.ILocalizableMessage;

public class DGClassLoadingException extends DGClassException {

	private static final long serialVersionUID = 1L;

	public DGClassLoadingException(String message, ILocalizableMessage localizableMessage) {
		super(message, localizableMessage);
	}
}
