/*
 * Builds a TraceAllMethodsExactClassDirective from a three-argument line: a class name resolved
 * through the schema policy, a tracer name and a free-text name. It answers to the keyword
 * TraceAllMethodsOfClass:, which is also the text placed into its syntax help.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceAllMethodsExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

final public class TraceAllMethodsExactClassDirectiveParser extends ASingleDirectiveParser
{
  public IDirective parseDirective
      (IClassSchemaPolicy policy, String kw, String [] args, String src, int lno)
        throws ClassFileException, DGParserException, InvalidDirectiveException
  {
	IClassName clsName = policy.getClassName(args[0]);
	TracerName tracer  = TracerName.getTracerName(args[1]);
    String     nameArg = args[2];
	return new TraceAllMethodsExactClassDirective
      (src, lno, clsName, tracer, nameArg);
  }

  /**
   * The help key for class, tracer and name arguments is shared with the inherits parser; the
   * argument kw is not used.
   */
  public ILocalizableMessage getHelpMessage(String kw) {
    return new FormattedLocalizableMessage
      ("Diagnos_Parsing_Expected_Syntax_Help_Message",
       new FormattedLocalizableMessage
       ("Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  public String getDirectiveKeyword() {
    return "TraceAllMethodsOfClass:";
  }

  public int getArgumentCount() {
	return 3;
  }
}
