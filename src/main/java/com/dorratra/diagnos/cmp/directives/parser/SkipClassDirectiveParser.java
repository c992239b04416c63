package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipClassDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipClass: class.
 */
public final class SkipClassDirectiveParser extends ASingleDirectiveParser
{
  public int getArgumentCount()
  {
    return 1;
  }

  public String getDirectiveKeyword()
  {
    return "SkipClass:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword)
  {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Class_Argument_Syntax_Key", getDirectiveKeyword()));
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    return new SkipClassDirective(sourceName, lineNumber, policy.getClassName(arguments[0]));
  }
}
