/*
 * Turns a "TraceOneMethodIfFlagged:" line into a TraceOneMethodIfFlaggedDirective. Arguments are
 * read by position as flag name, method name, tracer name and tracer parameter. The flag goes
 * through FlagName, the method through the schema policy and the tracer through TracerName, and
 * the parameter is kept as text. It differs from the class-based single-method parsers in that a
 * flag, not a class, occupies the first slot.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodIfFlaggedDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Four positions, indices 0 through 3, each read once by parseDirective.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceOneMethodIfFlagged:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Uses the flag-method-tracer syntax key, distinct from the class-method key of the
    // exact-class and inherits parsers.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The flag is checked first, so its exception surfaces before the method name reaches the
    // schema policy.
    FlagName fname = FlagName.getFlagName(d_arguments[0]);
    IMethodName d_method = d_schemaPolicy.getMethodName(d_arguments[1]);
    TracerName tname = TracerName.getTracerName(d_arguments[2]);
    String tparam = d_arguments[3];
    return new TraceOneMethodIfFlaggedDirective(d_source, d_lineNumber, fname, d_method, tname, tparam);
  }
}
