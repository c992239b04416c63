package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SkipAssemblyDirective;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SkipAssembly: assembly (container) name.
 */
public final class SkipAssemblyDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 1;
  }

  public String getDirectiveKeyword()
  {
    return "SkipAssembly:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    return new SkipAssemblyDirective(sourceName, lineNumber, policy.getContainerName(arguments[0]));
  }
}
