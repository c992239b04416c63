/*
 * Handles any directive line whose keyword matches no known directive by always failing with a
 * syntax error. It declares no fixed syntax, so its keyword and argument count are never meant to
 * be asked for.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

/**
 * Parses an unrecognized directive by throwing a detailed 
 * exception. 
 */
public final class UnknownDirectiveParser extends AInternalDirectiveParser {

	/**
	 * Prefix for the plain-text error; for key "Foo:" the message reads "Syntax Error - Unknown
	 * directive: Foo:".
	 */
	private static final String kExceptionParsingUnrecognizedDirectiveMessage = "Syntax Error - Unknown directive: ";
	
	/**
	 * Returning false marks this parser as having no keyword or argument count, which is why the
	 * two getters below only report assertion failures.
	 */
	protected boolean hasFixedSyntax() {
		return false;
	}
	
	public int getArgumentCount() {
		Assertion.wilyFail("should not request argument count when directive does not have a fixed syntax");
		// The -1 after the assertion failure only satisfies the int return type.
		return -1;
	}
	
	public String getDirectiveKeyword() {
		Assertion.wilyFail("should not request directive keyword when directive does not have a fixed syntax");
		return null;
	}
	
	public IDirective parseDirective(final IClassSchemaPolicy schemaPolicy, final String key, final String[] arguments,
			final String sourceFileName, final int lineNumber)
	throws ClassFileException, DGParserException, InvalidDirectiveException {
		// Always throws, carrying both the plain-text message and a localizable message built from
		// the same unrecognized key.
		throw new DGParserException(kExceptionParsingUnrecognizedDirectiveMessage + key,
				new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Unrecognized_Directive", key, false));
	}
}
