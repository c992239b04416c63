/*
 * Turns a "TraceAllMethodsWithThresholdOfClass:" line into a
 * TraceAllMethodsWithThresholdExactClassDirective by reading the argument array by position. The
 * order is class name, tracer name, tracer parameter, then threshold. The class name is resolved
 * through the supplied schema policy, the tracer name through TracerName, and the threshold
 * through the inherited nonNegativeIntegerArgument helper. The source name and line number pass
 * straight into the directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsWithThresholdExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsWithThresholdExactClassDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Must match the highest index parseDirective reads, d_arguments[3]; change one without the
    // other and an argument is either ignored or indexed beyond the counted ones.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceAllMethodsWithThresholdOfClass:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // The d_keyword argument goes unused; the help text always names this parser's single keyword.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message", new FormattedLocalizableMessage(
      "Diagnos_Parsing_Class_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    IClassName d_class = d_schemaPolicy.getClassName(d_arguments[0]);
    TracerName tname = TracerName.getTracerName(d_arguments[1]);
    String tparam = d_arguments[2];
    // Conversions run left to right, so an exception from the class or tracer lookup surfaces
    // before the threshold text is examined.
    int ts = nonNegativeIntegerArgument(d_arguments[3]);
    return new TraceAllMethodsWithThresholdExactClassDirective(d_source, d_lineNumber, d_class, tname, tparam, ts);
  }
}
