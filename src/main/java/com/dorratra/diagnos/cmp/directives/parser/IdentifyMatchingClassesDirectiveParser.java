/*
 * Parses an "IdentifyMatchingClassesAs:" line into an IdentifyMatchingClassDirective. That
 * directive pairs a class-name glob with a flag. Unlike the other class-identifying parsers, the
 * first argument is kept as raw text, not resolved to a class name, so the class schema policy
 * goes unused.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyMatchingClassDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyMatchingClassesDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyMatchingClassesAs:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Selects the glob/flag syntax key so the hint describes a pattern argument rather than a
        // class name.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Glob_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // The glob string is stored exactly as written; no syntax check or policy-based conversion
        // happens here.
        String nameGlob = arguments[0];
        FlagName targetFlag = FlagName.getFlagName(arguments[1]);
        return new IdentifyMatchingClassDirective(line, lineNumber, nameGlob, targetFlag);

    }
}
