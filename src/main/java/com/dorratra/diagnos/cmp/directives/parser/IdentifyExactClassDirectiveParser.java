/*
 * Parses an "IdentifyClassAs:" line into an IdentifyExactClassDirective. The directive pairs one
 * class, resolved through the class schema policy, with one flag. It follows the same two-argument
 * class-then-flag layout as the other class-identifying parsers here.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyExactClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyExactClassDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyClassAs:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // The help text is the expected-syntax message wrapped around the class/flag syntax key
        // filled with this keyword; the lineText passed in plays no part.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Argument order is fixed: class first, flag second. Given "IdentifyClassAs: a.B Flag",
        // the policy resolves "a.B" and FlagName resolves "Flag", assuming that is how the
        // arguments were split.
        IClassName name = policy.getClassName(arguments[0]);
        FlagName flag = FlagName.getFlagName(arguments[1]);
        return new IdentifyExactClassDirective(line, lineNumber, name, flag);
    }

}
