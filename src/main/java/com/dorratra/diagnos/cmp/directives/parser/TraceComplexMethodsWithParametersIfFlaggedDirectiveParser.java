/*
 * Turns a "TraceComplexMethodsWithParametersIfFlagged:" line into a
 * TraceComplexMethodsWithParametersIfFlaggedDirective. It reads a flag name, a tracer name and a
 * tracer parameter from fixed positions 0, 1 and 2. It shares its argument layout and help syntax
 * key with the plain complex-methods parser. The schema policy is not consulted, because no class
 * or method name appears. The source name and line number go into the directive unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class TraceComplexMethodsWithParametersIfFlaggedDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Kept equal to the three positions parseDirective reads.
    return 3;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceComplexMethodsWithParametersIfFlagged:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Same syntax key as the non-parameter variant; only the keyword shown in the message differs.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key",
        getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The flag lookup runs before the tracer lookup, so with both names invalid, the flag's
    // exception is the one that propagates.
    FlagName fname = FlagName.getFlagName(d_arguments[0]);
    TracerName tname = TracerName.getTracerName(d_arguments[1]);
    // The tracer parameter is passed through as text with no conversion or check here.
    String tparam = d_arguments[2];
    return new TraceComplexMethodsWithParametersIfFlaggedDirective(d_source, d_lineNumber,
      fname, tname, tparam);
  }
}
