/*
 * Builds the exception for a class file version given as a major and a minor number. It carries
 * two forms of the version: a plain message such as "Invalid class file version 52.0" for major 52
 * and minor 0, and a localizable message keyed by "Diagnos_Exception_Invalid_Version" with both
 * numbers as arguments.
 */
package com.dorratra.diagnos.cmp.classfile;

import com.dorratra.util.text.FormattedLocalizableMessage;

public class DGInvalidVersionException extends DGClassLoadingException {

	private static final long serialVersionUID = -3531214825818534828L;
	
	
	private final static String kInvalidVersionPrefix = "Invalid class file version ";
	private final static String kInvalidVersionSeparator = ".";
	
	public DGInvalidVersionException(int majorVersion,int minorVersion){
		super(
			kInvalidVersionPrefix + majorVersion + kInvalidVersionSeparator + 
			minorVersion,
			new FormattedLocalizableMessage(
					"Diagnos_Exception_Invalid_Version",
					String.valueOf(majorVersion),false,
					String.valueOf(minorVersion),false));
	}
	
	


}
