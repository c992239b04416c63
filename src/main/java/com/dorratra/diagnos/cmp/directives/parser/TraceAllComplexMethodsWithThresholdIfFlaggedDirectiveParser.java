/*
 * Turns a TraceAllComplexMethodsWithThresholdIfFlagged: line into a directive from a flag name, a
 * tracer name, a free-text name and a threshold. It differs from the plain complex-methods parser
 * in the fourth, numeric argument and in the help key that documents it.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllComplexMethodsWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllComplexMethodsWithThresholdIfFlaggedDirectiveParser extends
		ASingleDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineno)
    throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    FlagName   fName  = FlagName.getFlagName(args[0]);
    TracerName tracer = TracerName.getTracerName(args[1]);
    String     nameArg= args[2];
    // The threshold text goes through nonNegativeIntegerArgument, a helper this class inherits; it
    // is converted last, after the three arguments above.
    int        comp   = nonNegativeIntegerArgument(args[3]);
	return new TraceAllComplexMethodsWithThresholdIfFlaggedDirective
      (src, lineno, fName, tracer, nameArg, comp);
  }

  public ILocalizableMessage getHelpMessage(String dirName) {
	return new FormattedLocalizableMessage
          ("Diagnos_Parsing_Expected_Syntax_Help_Message",
		   new FormattedLocalizableMessage
             ("Diagnos_Parsing_Flag_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * The no-argument form forwards the keyword to the String overload, which ignores it and formats
   * with getDirectiveKeyword anyway.
   */
  public ILocalizableMessage getHelpMessage() {
	return getHelpMessage(getDirectiveKeyword());
  }

  public String getDirectiveKeyword() {
	return "TraceAllComplexMethodsWithThresholdIfFlagged:";
  }

  public int getArgumentCount() {
	return 4;
  }
}
