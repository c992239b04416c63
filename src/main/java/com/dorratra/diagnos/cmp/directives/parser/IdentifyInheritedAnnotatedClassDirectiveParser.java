/*
 * Parses a line using either of two keywords into an IdentifyInheritedAnnotatedClassDirective. The
 * directive is built from a class name resolved through the schema policy and a flag name. Because
 * this parser extends the aliased base, it supplies a keyword list instead of a single keyword.
 * parseDirective never looks at which keyword was written, so both forms yield the same directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyInheritedAnnotatedClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class IdentifyInheritedAnnotatedClassDirectiveParser extends AAliasedDirectiveParser {
    public int getArgumentCount()
    {
        return 2;
    }

    public String[] getDirectiveKeywords()
    {
        // A new two-element array is built on every call. Both entries end with a colon, like the
        // single keywords of the other parsers.
        return new String[]
        {"IdentifyInheritedAnnotatedClassAs:", "IdentifyInheritedAttributeMarkedClassAs:"};
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Unlike the single-keyword parsers, this one fills the syntax key with the lineText it
        // receives rather than a fixed keyword string. The hint therefore echoes whatever text the
        // caller passes.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", lineText));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Expects at least two arguments, class first and flag second; fewer throw
        // ArrayIndexOutOfBoundsException.
        IClassName name = policy.getClassName(arguments[0]);
        FlagName flag = FlagName.getFlagName(arguments[1]);
        return new IdentifyInheritedAnnotatedClassDirective(line, lineNumber, name, flag);
    }


}
