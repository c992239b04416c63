/*
 * Builds a TraceAllMethodsIfFlaggedDirective from a three-argument line, a flag name, a tracer
 * name and a free-text name, and supplies syntax help for TraceAllMethodsIfFlagged:. It reads the
 * same argument shape as the complex-methods flagged parser and shares its help key, but produces
 * a different directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllMethodsIfFlaggedDirectiveParser extends ASingleDirectiveParser
{
  /**
   * The directive name arrives as dName and is not used; which directive is built is fixed by this
   * parser.
   */
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String dName, String [] args, String ln, int lno)
    throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    FlagName   fName   = FlagName.getFlagName(args[0]);
    TracerName tracer  = TracerName.getTracerName(args[1]);
    String     nameArg = args[2];
	return new TraceAllMethodsIfFlaggedDirective
      (ln, lno, fName, tracer, nameArg);
  }

  public ILocalizableMessage getHelpMessage(String kw) {
	return new FormattedLocalizableMessage
	  ("Diagnos_Parsing_Expected_Syntax_Help_Message",
	   new FormattedLocalizableMessage
         ("Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }
  
  public String getDirectiveKeyword() {
	return "TraceAllMethodsIfFlagged:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
