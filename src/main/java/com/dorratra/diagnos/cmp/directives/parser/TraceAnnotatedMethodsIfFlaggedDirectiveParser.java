/*
 * Builds a TraceAnnotatedMethodsIfFlaggedDirective from either of two keywords, which are treated
 * as aliases and yield the same directive. The arguments are read by position as flag name,
 * annotation class, tracer name and tracer parameter. The class is resolved through the schema
 * policy, the flag and tracer through their own name types, and the parameter is passed through as
 * text. parseDirective never looks at the keyword, so both aliases behave identically.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAnnotatedMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAnnotatedMethodsIfFlaggedDirectiveParser
  extends AAliasedDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Counts the four positions read by parseDirective, indices 0 through 3.
    return 4;
  }

  @Override
  public String[] getDirectiveKeywords()
  {
    // A new array is built on every call, so a caller that changes the returned array does not
    // change later results.
    return new String[]
    {
      "TraceAnnotatedMethodsIfFlagged:", "TraceAttributeMarkedMethodsIfFlagged:"
    };
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_actualKeyword)
  {
    // Uses the keyword actually written rather than a fixed one, so the help text echoes whichever
    // alias the user typed.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Class_Tracer_Name_Arguments_Syntax_Key",
        d_actualKeyword));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword,
      String[] d_arguments, String d_source, int d_lineNumber) throws ClassFileException,
    DGParserException, InvalidDirectiveException
  {
    FlagName fname = FlagName.getFlagName(d_arguments[0]);
    // The second argument names the annotation type to look for, and it is resolved like any other
    // class name through the schema policy.
    IClassName annotationClass = d_schemaPolicy.getClassName(d_arguments[1]);
    TracerName tname = TracerName.getTracerName(d_arguments[2]);
    String tparam = d_arguments[3];
    return new TraceAnnotatedMethodsIfFlaggedDirective(d_source, d_lineNumber, fname,
      annotationClass, tname, tparam);
  }
}
