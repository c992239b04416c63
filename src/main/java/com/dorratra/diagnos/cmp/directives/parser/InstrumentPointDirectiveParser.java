/*
 * Parses an "InstrumentPoint:" line by comparing its single argument against three known point
 * names. Each name maps to its own directive type that carries only the line and line number. Any
 * other name is rejected with a DGParserException. The class schema policy is never used.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.AgentInitializationDirective;
import com.dorratra.diagnos.cmp.directives.CatchExceptionDirective;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.ThrowExceptionDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class InstrumentPointDirectiveParser extends ASingleDirectiveParser {

    /**
     * English prefix for the exception's plain-text message; the offending argument is appended
     * after it.
     */
    private static final String kExceptionParsingInvalidInstrumentationPointMessage = "Syntax Error - Invalid instrumentation point: ";


    public int getArgumentCount()
    {
        return 1;
    }

    public String getDirectiveKeyword()
    {
        return "InstrumentPoint:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_InstrumentPoint_Argument_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Instrumentation point names are matched case-insensitively
        String installationPointName = arguments[0];

        // Both the argument and each expected name are lowered with the same default-locale
        // toLowerCase, so their results stay comparable.
        String lowerCaseInstrumentationPointName = installationPointName.toLowerCase();

        // Checks run in a fixed order and the first match returns. For example, "THROWEXCEPTION"
        // and "throwexception" both produce a ThrowExceptionDirective.
        if (lowerCaseInstrumentationPointName.equals("ThrowException".toLowerCase())) {
            return new ThrowExceptionDirective(line, lineNumber);
        }

        if (lowerCaseInstrumentationPointName.equals("CatchException".toLowerCase())) {
            return new CatchExceptionDirective(line, lineNumber);
        }

        // A value such as "agentinitialization" returns an AgentInitializationDirective. No
        // directive from this method receives the argument text itself.
        if (lowerCaseInstrumentationPointName.equals("AgentInitialization".toLowerCase())) {
            return new AgentInitializationDirective(line, lineNumber);
        }

        // Reached only when none of the three names match. For an argument "Foo", the plain
        // message is "Syntax Error - Invalid instrumentation point: Foo", and the localizable
        // message receives "Foo" as its argument. Both use the original, not the lowered, text.
        throw new DGParserException(kExceptionParsingInvalidInstrumentationPointMessage + arguments[0],
                new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Invalid_Instrumentation_Point", arguments[0]));

    }
}
