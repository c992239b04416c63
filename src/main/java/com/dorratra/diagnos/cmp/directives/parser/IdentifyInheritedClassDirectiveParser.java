/*
 * Parses an "IdentifyInheritedAs:" line into an IdentifyInheritedClassDirective. The class
 * argument is resolved through the class schema policy and the flag argument through FlagName.
 * Both are passed, together with the raw line and its number, to the directive constructor.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyInheritedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyInheritedClassDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyInheritedAs:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // The lineText parameter is ignored. The message always names this parser's own keyword
        // inside the class/flag syntax hint.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // If the policy cannot resolve the first argument, its ClassFileException propagates and
        // no flag lookup happens, because the class name is resolved first.
        IClassName name = policy.getClassName(arguments[0]);

        FlagName annotationFlagName = FlagName.getFlagName(arguments[1]);

        return new IdentifyInheritedClassDirective(line, lineNumber, name, annotationFlagName);
    }
}
