/*
 * Parses an "IdentifyTwoFlagUnionAsAggregateFlag:" line into a directive holding two source flags
 * and one aggregate flag. The three arguments are converted through FlagName in order, with no
 * class lookups, and handed to the directive with the line and line number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyTwoFlagUnionAsAggregateFlagDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyTwoFlagUnionAsAggregateFlagDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 3;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyTwoFlagUnionAsAggregateFlag:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Same two-flags/flag syntax key as the intersection parser, filled with this parser's own
        // keyword.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_2Flags_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }


    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        FlagName flag1 = FlagName.getFlagName(arguments[0]);
        FlagName flag2 = FlagName.getFlagName(arguments[1]);
        // Only the position decides the role: arguments[2] is always the aggregate, and
        // arguments[0] and arguments[1] are the flags combined into it.
        FlagName flagToMapAs = FlagName.getFlagName(arguments[2]);

        return new IdentifyTwoFlagUnionAsAggregateFlagDirective(line, lineNumber, flag1, flag2, flagToMapAs);
    }
}
