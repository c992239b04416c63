/*
 * Turns a TraceAllComplexMethodsIfFlagged: line of three arguments, a flag name, a tracer name and
 * a free-text name, into a directive, and supplies the syntax help for it. The help nests a flag,
 * tracer and name syntax message, formatted with the keyword, inside the general expected-syntax
 * message.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllComplexMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllComplexMethodsIfFlaggedDirectiveParser extends ASingleDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String ln, int lno)
    throws ClassFileException, DGParserException, InvalidDirectiveException
  {
	FlagName    fName   = FlagName.getFlagName(args[0]);
    TracerName  tracer  = TracerName.getTracerName(args[1]);
    // The third argument is kept as plain text; only the flag and tracer names are converted.
    String      nameArg = args[2];
	return new TraceAllComplexMethodsIfFlaggedDirective
      (ln, lno, fName, tracer, nameArg);
  }

  public ILocalizableMessage getHelpMessage() {
    return new FormattedLocalizableMessage
      ("Diagnos_Parsing_Expected_Syntax_Help_Message",
       new FormattedLocalizableMessage
         ("Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * The keyword passed in is ignored; the help always shows this parser's own keyword.
   */
  public ILocalizableMessage getHelpMessage(String kw) {
	return getHelpMessage();
  }

  public String getDirectiveKeyword() {
    return "TraceAllComplexMethodsIfFlagged:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
