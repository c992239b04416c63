/*
 * Builds a TraceAllMethodsWithParametersIfFlaggedDirective from a flag name, a tracer name and a
 * free-text name. Unlike the other tracing parsers here it is not final and extends
 * AAliasedDirectiveParser, publishing its keywords as an array, which holds one entry.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class TraceAllMethodsWithParametersIfFlaggedDirectiveParser extends AAliasedDirectiveParser
{
  public IDirective parseDirective
     (IClassSchemaPolicy policy, String dName, String [] args, String src, int lineno)
        throws DGParserException, InvalidDirectiveException, ClassFileException
  {
    FlagName   fName   = FlagName.getFlagName(args[0]);
    TracerName tracer  = TracerName.getTracerName(args[1]);
    String     nameArg = args[2];
    return new TraceAllMethodsWithParametersIfFlaggedDirective(src, lineno, fName, tracer, nameArg);
  }

  /**
   * The help is formatted with the keyword passed in rather than a fixed one, so each keyword from
   * getDirectiveKeywords gets help naming itself.
   */
  public ILocalizableMessage getHelpMessage(String keyword) {
    return new FormattedLocalizableMessage
      ("Diagnos_Parsing_Expected_Syntax_Help_Message",
       new FormattedLocalizableMessage
         ("Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key", keyword));
  }

  /**
   * A new array is built on each call, so a caller that changes it does not change what later
   * calls return.
   */
  public String [] getDirectiveKeywords() {
    return new String [] {
      "TraceAllMethodsWithParametersIfFlagged:",
    };
  }

  public int getArgumentCount() {
    return 3;
  }
}
