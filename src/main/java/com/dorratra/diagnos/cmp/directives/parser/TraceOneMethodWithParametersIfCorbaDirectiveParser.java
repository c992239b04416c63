/*
 * Builds a TraceOneMethodWithParametersIfCorbaDirective from three arguments: a method name, a
 * tracer name and a message. No class name is read, so the IClassSchemaPolicy serves only the
 * method lookup. The block title and line number travel with the directive so it can be traced
 * back to its source line.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodWithParametersIfCorba-type directives.
 */
public final class TraceOneMethodWithParametersIfCorbaDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One method, a tracerName, and a message.
    return 3;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, trailing colon included.
    return "TraceOneMethodWithParametersIfCorba:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the method-tracer syntax key, which has no class slot, matching the three-argument
    // layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Here argument 0 is the method, not a class; indexes up to 2 are read, so at least three
   * entries are needed.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IMethodName methodName = registry.getMethodName(directiveArguments[0]);
    // Runs after the method lookup, so if that lookup throws, the tracer name is never examined.
    TracerName tracerName = TracerName.getTracerName(directiveArguments[1]);
    String message = directiveArguments[2];

    // ========  return the directive
    return new TraceOneMethodWithParametersIfCorbaDirective(
        directiveBlockTitle, directiveLineNumber, methodName, tracerName, message);
  }
}
