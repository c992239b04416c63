package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyPrefixForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerPrefix;

/**
 * SkipAssemblyPrefixForFlag: assembly (container) prefix, flag.
 */
public final class SkipAssemblyPrefixForFlagDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 2;
  }

  public String getDirectiveKeyword()
  {
    return "SkipAssemblyPrefixForFlag:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    IContainerPrefix containerPrefix = policy.getContainerPrefix(arguments[0]);
    return new SkipAssemblyPrefixForFlagDirective(sourceName, lineNumber, containerPrefix, FlagName.getFlagName(arguments[1]));
  }
}
