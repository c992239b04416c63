package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.SetTracerOrderingDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;

/**
 * SetTracerOrdering: tracer name, ordering (an integer).
 */
public final class SetTracerOrderingDirectiveParser extends AInternalDirectiveParser
{
  public int getArgumentCount()
  {
    return 2;
  }

  public String getDirectiveKeyword()
  {
    return "SetTracerOrdering:";
  }

  public IDirective parseDirective(IClassSchemaPolicy policy, String directiveKeyword, String[] arguments, String sourceName,
    int lineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    TracerName tracerName = TracerName.getTracerName(arguments[0]);
    return new SetTracerOrderingDirective(sourceName, lineNumber, tracerName, integerArgument(arguments[1]));
  }
}
