package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerParameterDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SetTracerParameter: tracer name, parameter key, parameter value.
 */
public final class SetTracerParameterDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 3;
  }

  public String getDirectiveKeyword()
  {
    return "SetTracerParameter:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    TracerName tracerName = TracerName.getTracerName(arguments[0]);
    return new SetTracerParameterDirective(sourceName, lineNumber, tracerName, arguments[1], arguments[2]);
  }
}
