/*
 * Turns a "TraceOneMethodIfInherits:" line into a TraceOneMethodIfInheritsDirective. It reads
 * class name, method name, tracer name and tracer parameter from positions 0 through 3. The class
 * and method resolve through the supplied schema policy and the tracer through TracerName. Its
 * argument layout and help syntax key match the "TraceOneMethodOfClass:" parser, so the two differ
 * only in keyword and in the directive type built.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodIfInheritsDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Four positions, matching the indices 0 through 3 read in parseDirective.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceOneMethodIfInherits:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Same syntax key as the exact-class single-method parser, since the argument layout is
    // identical.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The class is resolved before the method, so a failing class lookup surfaces first.
    final IClassName d_class = d_schemaPolicy.getClassName(d_arguments[0]);
    final IMethodName d_method = d_schemaPolicy.getMethodName(d_arguments[1]);
    TracerName tname = TracerName.getTracerName(d_arguments[2]);
    String tparam = d_arguments[3];
    // The tracer parameter at index 3 is handed over as raw text, with no check in this parser.
    return new TraceOneMethodIfInheritsDirective(d_source, d_lineNumber, d_class, d_method, tname, tparam);
  }
}
