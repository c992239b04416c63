package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyPrefixDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * SkipAssemblyPrefix: assembly (container) prefix.
 */
public final class SkipAssemblyPrefixDirectiveParser extends ASingleDirectiveParser
{
  public int getArgumentCount()
  {
    return 1;
  }

  public String getDirectiveKeyword()
  {
    return "SkipAssemblyPrefix:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword)
  {
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_AssemblyPrefix_Argument_Syntax_Key", getDirectiveKeyword()));
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    return new SkipAssemblyPrefixDirective(sourceName, lineNumber, policy.getContainerPrefix(arguments[0]));
  }
}
