/*
 * Parses a "MarkNotToggled:" line into a MarkFlagNotToggledDirective. The line's single argument
 * is converted through FlagName and stored with the source line and line number; the class schema
 * policy is unused.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.MarkFlagNotToggledDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class MarkFlagNotToggledDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 1;
    }

    public String getDirectiveKeyword()
    {
        return "MarkNotToggled:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Uses the single-flag syntax key, matching the one argument this directive takes.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Argument_Syntax_Key", getDirectiveKeyword()));
    }

    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        // Needs at least one argument; an empty array throws ArrayIndexOutOfBoundsException.
        FlagName name = FlagName.getFlagName(arguments[0]);
        return new MarkFlagNotToggledDirective(line, lineNumber, name);
    }
}
