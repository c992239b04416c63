/*
 * Turns a "TraceComplexMethodsIfFlagged:" line into a TraceComplexMethodsIfFlaggedDirective. It
 * reads three positional arguments: flag name, tracer name and tracer parameter. No class, method
 * or threshold is involved, so the schema policy argument is unused. The flag and tracer are
 * converted through FlagName and TracerName, the parameter stays raw text, and the source name and
 * line number pass into the directive unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceComplexMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceComplexMethodsIfFlaggedDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Three arguments, indices 0 through 2, matching what parseDirective reads.
    return 3;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceComplexMethodsIfFlagged:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Uses the flag-and-tracer syntax key with the fixed keyword; the d_keyword argument is
    // ignored.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key",
        getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    // The flag is converted first, so an exception from FlagName surfaces before the tracer name
    // is checked.
    FlagName fname = FlagName.getFlagName(d_arguments[0]);
    TracerName tname = TracerName.getTracerName(d_arguments[1]);
    String tparam = d_arguments[2];
    return new TraceComplexMethodsIfFlaggedDirective(d_source, d_lineNumber, fname, tname, tparam);
  }
}
