/*
 * Parses an "IdentifyTwoFlagIntersectionAsAggregateFlag:" line into a directive naming two input
 * flags and one result flag. Each of the three arguments goes through FlagName in order, and the
 * class schema policy is not consulted.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyTwoFlagIntersectionAsAggregateFlagDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyTwoFlagIntersectionAsAggregateFlagDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 3;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyTwoFlagIntersectionAsAggregateFlag:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Shares the two-flags/flag syntax key with the union parser; only the keyword passed in
        // differs between the two hints.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_2Flags_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }


    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        FlagName flag1 = FlagName.getFlagName(arguments[0]);
        FlagName flag2 = FlagName.getFlagName(arguments[1]);
        // The third argument is the aggregate flag. For
        // "IdentifyTwoFlagIntersectionAsAggregateFlag: A B C", A and B are the inputs and C is the
        // result. The array must hold at least three entries.
        FlagName flagToIntersectAs = FlagName.getFlagName(arguments[2]);

        return new IdentifyTwoFlagIntersectionAsAggregateFlagDirective(line, lineNumber, flag1, flag2, flagToIntersectAs);
    }
}
