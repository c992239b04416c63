/*
 * Turns a "TraceOneMethodIfCorba:" line into a TraceOneMethodIfCorbaDirective. It reads three
 * positional arguments: method name, tracer name and tracer parameter. No class or flag is read.
 * The method is resolved through the supplied schema policy and the tracer through TracerName. The
 * parameter passes through as text, and the source name and line number go into the directive
 * unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodIfCorbaDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Three positions, indices 0 through 2; the method name occupies the first slot here rather
    // than a class or flag.
    return 3;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceOneMethodIfCorba:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Uses the method-only syntax key, the shortest layout of the method-targeting parsers.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The schema policy is used only for this method-name lookup.
    IMethodName d_method = d_schemaPolicy.getMethodName(d_arguments[0]);
    TracerName tname = TracerName.getTracerName(d_arguments[1]);
    String tparam = d_arguments[2];
    return new TraceOneMethodIfCorbaDirective(d_source, d_lineNumber, d_method, tname, tparam);
  }
}
