/*
 * Base for directive parsers, whose ISingleDirectiveParser_ methods are the entry points and each
 * forward to an overridable hook. Parsing first compares the argument count with getArgumentCount.
 * On a mismatch it throws a DGParserException carrying a localizable message, and only otherwise
 * calls the subclass's parseDirective. Subclasses can turn the count check off through
 * hasFixedSyntax, and they use the integer helpers to convert numeric arguments.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public abstract class ADirectiveParser implements ISingleDirectiveParser {
    /**
     * English text for the exception message; the localizable message built with it carries its
     * own key.
     */
    private static final String kWrongNumberOfArgumentsMessage = "Directive has the wrong number of arguments";
    private static final String kIntegerValueExpected = "An integer value was expected";
    private static final String kNonNegativeIntegerValueExpected = "A non-negative integer value was expected";
    
    /**
     * Exact number of arguments required when hasFixedSyntax is true, compared with
     * arguments.length before parseDirective runs.
     */
    public abstract int getArgumentCount();

    /**
     * Defaults to true and is reported through ISingleDirectiveParser_hasHelpMessage, telling
     * callers whether getHelpMessage may be asked.
     */
    protected boolean hasHelpMessage(){
        return true;
    }
    
    public abstract ILocalizableMessage getHelpMessage(String directiveKeyword);

    public abstract IDirective parseDirective(IClassSchemaPolicy classSchemaPolicy,  String directiveKeyword,  String[] arguments,  String sourceUnitName,  int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException;

    public final boolean ISingleDirectiveParser_hasHelpMessage() {
        return hasHelpMessage();
    }

    public final ILocalizableMessage ISingleDirectiveParser_getHelpMessage(String directiveKeyword) {
        return getHelpMessage(directiveKeyword);
    }

    /**
     * Validation comes first, so with fixed syntax a subclass's parseDirective can index arguments
     * 0 to getArgumentCount()-1 without its own bounds checks, because a wrong count throws before
     * parseDirective is reached.
     */
    public IDirective ISingleDirectiveParser_parseDirective(IClassSchemaPolicy classSchemaPolicy, String directiveKeyword, String[] arguments, String sourceUnitName, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
        doSimpleValidation(directiveKeyword, arguments);
        return parseDirective(classSchemaPolicy, directiveKeyword, arguments, sourceUnitName, lineNumber);
    }
    
    /**
     * Returning false skips the count check entirely, leaving parseDirective to cope with any
     * number of arguments.
     */
    protected boolean hasFixedSyntax(){
        return true;
    }
    
    private void doSimpleValidation(String directiveKeyword, String[] arguments) throws DGParserException {
        if(hasFixedSyntax()){
            int numArguments = arguments.length;
            int expectedArguments = getArgumentCount();
            // Example: an 8-argument directive given 7 arguments yields "Directive has the wrong
            // number of arguments (found 7, expected 8)" and the Plural key.
            if (numArguments != expectedArguments) {
                String message = new StringBuffer()
                .append(kWrongNumberOfArgumentsMessage)
                .append(" (found ")
                .append(numArguments)
                .append(", expected ")
                .append(expectedArguments)
                .append(")")
                .toString();
                
                // Only an expected count of exactly 1 picks the Singular key; 0 and 2 or more use
                // Plural.
                String messageKeySuffix = expectedArguments == 1 ? "Singular" : "Plural";
                
                String messageKey = "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_" + messageKeySuffix;
                
                // The localizable message receives the expected count first, then the found count,
                // both as strings.
                throw new DGParserException (message, new FormattedLocalizableMessage(messageKey, String.valueOf(expectedArguments), String.valueOf(numArguments)));
            }
        }
    }
    
    /**
     * Converts a decimal argument with Integer.parseInt, turning its NumberFormatException
     * (non-numeric, empty, null or out-of-int-range text) into a DGParserException with a
     * localizable key.
     */
    protected final int integerArgument(String arg) throws ClassFileException, DGParserException {
        int intValue;
        try {
            intValue = Integer.parseInt(arg);
        } catch (NumberFormatException nfe) {
            throw new DGParserException(kIntegerValueExpected + arg, new FormattedLocalizableMessage("Diagnos_Parsing_Integer_Value_Expected_Key", arg, false));
        }
        return intValue;
    }

    /**
     * Reuses integerArgument, so non-numeric text is reported as integer-expected before the sign
     * is checked; for example "-3" fails here while "0" passes.
     */
    protected final int nonNegativeIntegerArgument(String arg) throws ClassFileException, DGParserException {
        int intValue = integerArgument(arg);
        if(intValue < 0)
            throw new DGParserException(kNonNegativeIntegerValueExpected + arg, new FormattedLocalizableMessage("Diagnos_Parsing_Non_Negative_Integer_Value_Expected_Key", arg, false));
        return intValue;
    }
}
