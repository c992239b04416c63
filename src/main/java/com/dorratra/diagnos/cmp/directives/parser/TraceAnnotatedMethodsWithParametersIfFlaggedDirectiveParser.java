/*
 * Builds a TraceAnnotatedMethodsWithParametersIfFlaggedDirective from either of two alias
 * keywords. The arguments are flag name, class name, tracer name and tracer parameter, in that
 * order. The class goes through the schema policy, and the flag and tracer through FlagName and
 * TracerName. The keyword passed to parseDirective is ignored, so both aliases produce the same
 * directive. The help text reuses the syntax key of the variant without parameters, because the
 * argument layout is the same.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAnnotatedMethodsWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceAnnotatedMethodsWithParametersIfFlaggedDirectiveParser
  extends AAliasedDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Matches indices 0 through 3 read by parseDirective.
    return 4;
  }

  @Override
  public String[] getDirectiveKeywords()
  {
    // Returns a fresh array each call, listing both accepted spellings of the keyword.
    return new String[]
    {
      "TraceAnnotatedMethodsWithParametersIfFlagged:", "TraceAttributeMarkedMethodsWithParametersIfFlagged:"
    };
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_actualKeyword)
  {
    // Echoes the alias actually used, so a user who wrote the second spelling sees that spelling
    // in the help.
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
    // Like the annotation class of the non-parameter variant, this class name is resolved through
    // the schema policy before the tracer name is read.
    IClassName d_class = d_schemaPolicy.getClassName(d_arguments[1]);
    TracerName tname = TracerName.getTracerName(d_arguments[2]);
    String tparam = d_arguments[3];
    return new TraceAnnotatedMethodsWithParametersIfFlaggedDirective(d_source, d_lineNumber,
      fname, d_class, tname, tparam);
  }
}
