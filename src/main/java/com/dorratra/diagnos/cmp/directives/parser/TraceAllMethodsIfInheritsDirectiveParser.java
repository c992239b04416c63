/*
 * Builds a TraceAllMethodsIfInheritsDirective from three arguments: a class name resolved through
 * the schema policy, a tracer name and a free-text name. Its argument shape and help key match the
 * exact-class parser; only the keyword and the directive built differ.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllMethodsIfInheritsDirectiveParser extends ASingleDirectiveParser
{
  public IDirective parseDirective
    (IClassSchemaPolicy policy, String kw, String [] args, String src, int ln)
    throws ClassFileException, DGParserException, InvalidDirectiveException
  {
    // If this class lookup throws, the tracer lookup below is never reached.
    IClassName clsName    = policy.getClassName(args[0]);
    TracerName tracer     = TracerName.getTracerName(args[1]);
    String     nameArg    = args[2];
	return new TraceAllMethodsIfInheritsDirective
      (src, ln, clsName, tracer, nameArg);
  }

  /**
   * dirName is unused; the help shows getDirectiveKeyword.
   */
  public ILocalizableMessage getHelpMessage(String dirName) {
	return new FormattedLocalizableMessage
	  ("Diagnos_Parsing_Expected_Syntax_Help_Message",
	   new FormattedLocalizableMessage
         ("Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  public String getDirectiveKeyword() {
    return "TraceAllMethodsIfInherits:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
