/*
 * Parses an "IdentifyFlagAs:" line into an IdentifyFlagDirective linking two flags. No class name
 * is involved, so the class schema policy is accepted but never consulted. The two argument
 * strings are each turned into a FlagName, and both are passed with the source line and line
 * number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IdentifyFlagDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class IdentifyFlagDirectiveParser extends ASingleDirectiveParser {

    public int getArgumentCount()
    {
        return 2;
    }

    public String getDirectiveKeyword()
    {
        return "IdentifyFlagAs:";
    }

    public ILocalizableMessage getHelpMessage(String lineText)
    {
        // Uses the flag/flag syntax key rather than the class/flag one, matching the fact that
        // both arguments here are flags.
        return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
    }


    public IDirective parseDirective(IClassSchemaPolicy policy, String lineText, String[] arguments, String line, int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
    {
        //This directive says that some flag maps to another flag
        FlagName matchingFlag = FlagName.getFlagName(arguments[0]);
        // The second argument becomes the target and the first the matching flag. Swapping them in
        // the directive line passes the flags to the constructor in the opposite roles.
        FlagName targetFlag = FlagName.getFlagName(arguments[1]);
        return new IdentifyFlagDirective(line, lineNumber, matchingFlag, targetFlag);
    }

}
