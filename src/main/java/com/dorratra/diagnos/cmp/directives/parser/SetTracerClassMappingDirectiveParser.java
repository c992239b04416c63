package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerClassMappingDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SetTracerClassMapping: tracer name, tracer class, validator class.
 */
public final class SetTracerClassMappingDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 3;
  }

  public String getDirectiveKeyword()
  {
    return "SetTracerClassMapping:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    TracerName tracerName = TracerName.getTracerName(arguments[0]);
    return new SetTracerClassMappingDirective(sourceName, lineNumber, tracerName, policy.getClassName(arguments[1]),
      policy.getClassName(arguments[2]));
  }
}
