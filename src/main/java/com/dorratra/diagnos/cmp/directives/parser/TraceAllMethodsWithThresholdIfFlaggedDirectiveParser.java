/*
 * Turns a "TraceAllMethodsWithThresholdIfFlagged:" line into a
 * TraceAllMethodsWithThresholdIfFlaggedDirective by reading a flag name, tracer name, tracer
 * parameter and threshold from fixed positions. Unlike the exact-class variant, no class name is
 * read, so the schema policy is never consulted. The flag and tracer go through FlagName and
 * TracerName, and the threshold through the inherited nonNegativeIntegerArgument helper.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAllMethodsWithThresholdIfFlaggedDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Four positions are read, indices 0 through 3; keep this count in step with parseDirective.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceAllMethodsWithThresholdIfFlagged:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // The syntax key used here is the flag-plus-threshold form, which differs from the
    // class-plus-threshold key of the exact-class parser.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    FlagName fname = FlagName.getFlagName(d_arguments[0]);
    TracerName tname = TracerName.getTracerName(d_arguments[1]);
    String tparam = d_arguments[2];
    // The tracer parameter at index 2 is kept as raw text, while the threshold at index 3 is the
    // only argument turned into a number.
    int ts = nonNegativeIntegerArgument(d_arguments[3]);
    return new TraceAllMethodsWithThresholdIfFlaggedDirective(d_source, d_lineNumber, fname,
      tname, tparam, ts);
  }
}
