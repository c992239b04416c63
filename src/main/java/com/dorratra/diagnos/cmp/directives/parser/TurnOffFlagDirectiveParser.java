/*
 * Builds a TurnOffFlagDirective from a single flag-name argument. It is the simplest parser here:
 * it makes no registry lookup and reads no tracer or message. The flag is resolved through
 * FlagName, and the directive records the block title and line number along with it.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TurnOffFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TurnOff-type directives.
 */
public final class TurnOffFlagDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  A single argument, for the flagName to be turned off.
    return 1;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TurnOff:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the flag-only syntax key, matching the one-argument layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage( "Diagnos_Parsing_Flag_Argument_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Only index 0 is read, so one entry is enough; the registry parameter plays no part in the
   * result.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    FlagName flagName = FlagName.getFlagName(directiveArguments[0]);

    // ========  return the directive
    return new TurnOffFlagDirective(
        directiveBlockTitle, directiveLineNumber, flagName);
  }

}
