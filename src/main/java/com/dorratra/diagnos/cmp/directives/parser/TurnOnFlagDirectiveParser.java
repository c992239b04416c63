/*
 * Turns a "TurnOn:" directive line into a TurnOnFlagDirective naming one flag. The keyword and
 * argument count describe the syntax, the help message reuses the keyword, and parseDirective
 * builds the directive from the single argument.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TurnOnFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Responsible for parsing the line when it contains a String
 * that represents a flag which should be 'turned on'. 
 *
 */
public final class TurnOnFlagDirectiveParser extends ASingleDirectiveParser {
	
	public String getDirectiveKeyword() {
		return "TurnOn:";
	}
	
	/**
	 * Declares exactly one argument, the flag name, which parseDirective reads as arguments[0].
	 */
	public int getArgumentCount() {
		return 1;
	}
	
	/**
	 * Nests the flag-argument syntax message, filled with "TurnOn:", inside the generic
	 * expected-syntax help message.
	 */
	public ILocalizableMessage getHelpMessage(final String key) {
		return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
				new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Argument_Syntax_Key", getDirectiveKeyword()));
	}
	
	public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy, final String key,
			final String[] arguments, final String sourceFileName, final int lineNumber)
	throws ClassFileException, DGParserException, InvalidDirectiveException {
		
		// Reads only the first argument; the flag name it resolves to is stored with the file name
		// and line number for later reporting.
		final FlagName flagName = FlagName.getFlagName(arguments[0]);
		return new TurnOnFlagDirective(sourceFileName, lineNumber, flagName);
	}
}
