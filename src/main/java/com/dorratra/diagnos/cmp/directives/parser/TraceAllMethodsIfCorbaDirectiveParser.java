/*
 * Builds a TraceAllMethodsIfCorbaDirective from a two-argument line, a tracer name and a free-text
 * name, and gives the syntax help for the TraceAllMethodsIfCorba: keyword. With no class or flag
 * argument, it takes the fewest arguments of the tracing parsers here.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllMethodsIfCorbaDirectiveParser extends ASingleDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int lineno)
	    throws ClassFileException, DGParserException, InvalidDirectiveException
  {
	// The tracer name is the first argument here, where the flagged and class-based forms put it
	// second.
	TracerName tracer  = TracerName.getTracerName(args[0]);
    String     nameArg = args[1];
    return new TraceAllMethodsIfCorbaDirective
      (src, lineno, tracer, nameArg);
  }
  
  /**
   * dirName is not used; the keyword in the help comes from getDirectiveKeyword.
   */
  public ILocalizableMessage getHelpMessage(String dirName) {
    return new FormattedLocalizableMessage
	    ("Diagnos_Parsing_Expected_Syntax_Help_Message",
		 new FormattedLocalizableMessage
	         ("Diagnos_Parsing_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  public String getDirectiveKeyword() {
	return "TraceAllMethodsIfCorba:";
  }

  public int getArgumentCount() {
	return 2;
  }
}
