package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipClassForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipClassForFlag: class, flag.
 */
public final class SkipClassForFlagDirectiveParser extends ASingleDirectiveParser
{
  public int getArgumentCount()
  {
    return 2;
  }

  public String getDirectiveKeyword()
  {
    return "SkipClassForFlag:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword)
  {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Class_Flag_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    IClassName className = policy.getClassName(arguments[0]);
    return new SkipClassForFlagDirective(sourceName, lineNumber, className, FlagName.getFlagName(arguments[1]));
  }
}
