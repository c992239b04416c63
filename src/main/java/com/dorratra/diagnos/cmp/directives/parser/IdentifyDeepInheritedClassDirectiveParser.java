/*
 * Parses an "IdentifyDeepInheritedAs:" line into an IdentifyDeepInheritedClassDirective. The
 * line's two arguments are a class name and a flag name. The first is resolved through the
 * supplied class schema policy and the second through FlagName. The source line and line number go
 * to the directive unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyDeepInheritedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class IdentifyDeepInheritedClassDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyDeepInheritedAs:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // The lineText parameter is not used here. The syntax hint always shows the fixed keyword,
        // nested inside the generic expected-syntax message.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Reads arguments[0] and arguments[1], so the array must hold at least two entries; a
        // shorter one throws ArrayIndexOutOfBoundsException before any directive is created.
        IClassName name = policy.getClassName(arguments[0]);
        FlagName flag = FlagName.getFlagName(arguments[1]);
        return new IdentifyDeepInheritedClassDirective(line, lineNumber, name, flag);
    }
}
