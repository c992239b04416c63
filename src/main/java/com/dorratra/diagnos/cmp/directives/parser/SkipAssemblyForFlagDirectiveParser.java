package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyForFlagDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;

/**
 * SkipAssemblyForFlag: assembly (container) name, flag.
 */
public final class SkipAssemblyForFlagDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 2;
  }

  public String getDirectiveKeyword()
  {
    return "SkipAssemblyForFlag:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    IContainerName containerName = policy.getContainerName(arguments[0]);
    return new SkipAssemblyForFlagDirective(sourceName, lineNumber, containerName, FlagName.getFlagName(arguments[1]));
  }
}
