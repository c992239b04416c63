/*
 * Turns a "TraceOneMethodOfClass:" line into a TraceOneMethodExactClassDirective that names a
 * single method in a single class. Arguments are read by position as class name, method name,
 * tracer name and tracer parameter. Both the class and the method name are resolved through the
 * supplied schema policy, and the tracer through TracerName. The parameter is passed as text, and
 * the source name and line number go into the directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodExactClassDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Four positions, indices 0 through 3, as read in parseDirective.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceOneMethodOfClass:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // The class-method-tracer syntax key is also used by the labeled and inherits parsers.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The class is resolved before the method, so a class-name failure surfaces before the method
    // name is looked at.
    IClassName d_class = d_schemaPolicy.getClassName(d_arguments[0]);
    // Method names go through the same schema policy as class names.
    IMethodName d_method = d_schemaPolicy.getMethodName(d_arguments[1]);
    TracerName tname = TracerName.getTracerName(d_arguments[2]);
    String tparam = d_arguments[3];
    return new TraceOneMethodExactClassDirective(d_source, d_lineNumber, d_class, d_method, tname,
      tparam);
  }
}
