/*
 * Parses an "InstrumentBootstrapClass:" line into an InstrumentBootstrapClassDirective. The first
 * argument is resolved to a class name through the schema policy. The second is read as a boolean,
 * and both are passed with the source line and number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InstrumentBootstrapClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class InstrumentBootstrapClassDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2; // class name and the premain boolean
    }

    public String getDirectiveKeyword()
    {
        return "InstrumentBootstrapClass:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // The syntax key used here is the single class-argument one, not a class/flag or
        // two-argument key.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        IClassName name = policy.getClassName(arguments[0]);
        // Boolean.valueOf yields true only for "true" in any letter case. Any other text, such as
        // "yes", "1" or a misspelling, becomes false without raising an error.
        boolean registerPremain = Boolean.valueOf(arguments[1]);
        return new InstrumentBootstrapClassDirective(line, lineNumber, name, registerPremain);
    }
}
