package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SetFlag: flag. Declares the flag.
 */
public final class SetFlagDirectiveParser extends ASingleDirectiveParser
{
  public int getArgumentCount()
  {
    return 1;
  }

  public String getDirectiveKeyword()
  {
    return "SetFlag:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword)
  {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Argument_Syntax_Key", getDirectiveKeyword()));
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    return new SetFlagDirective(sourceName, lineNumber, FlagName.getFlagName(arguments[0]));
  }
}
