/*
 * Turns a "TraceComplexMethodsWithThresholdIfFlagged:" line into a
 * TraceComplexMethodsWithThresholdIfFlaggedDirective. It reads four positional arguments: flag
 * name, tracer name, tracer parameter and threshold. The flag and tracer go through FlagName and
 * TracerName, and the threshold through the inherited nonNegativeIntegerArgument helper. It
 * extends the three-argument complex-methods layout by one trailing numeric argument, so the
 * threshold sits at index 3.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceComplexMethodsWithThresholdIfFlaggedDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // One more than the plain complex-methods parser, accounting for the trailing threshold at
    // index 3.
    return 4;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceComplexMethodsWithThresholdIfFlagged:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Uses the flag-tracer-threshold syntax key, the same one used by the all-methods flagged
    // threshold parser.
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
    // The threshold is read last; errors from the flag or tracer lookups surface before this
    // conversion runs.
    int ts = nonNegativeIntegerArgument(d_arguments[3]);
    return new TraceComplexMethodsWithThresholdIfFlaggedDirective(d_source, d_lineNumber,
      fname, tname, tparam, ts);
  }
}
