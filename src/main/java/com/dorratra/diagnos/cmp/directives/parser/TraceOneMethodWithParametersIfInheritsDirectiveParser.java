/*
 * Builds a TraceOneMethodWithParametersIfInheritsDirective from four arguments: a class, a method,
 * a tracer name and a message. The argument layout and lookups are the same as in the exact-class
 * variant; only the directive type built differs. The class and method names are resolved through
 * the IClassSchemaPolicy, and the tracer name through TracerName. The block title and line number
 * are passed on unchanged.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodWithParameters-type directives.
 */
public final class TraceOneMethodWithParametersIfInheritsDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One class, one method, a tracerName, and a message.
    return 4;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceOneMethodWithParametersIfInherits:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Shares the class-method-tracer syntax key with the exact-class variant, so both show the
    // same help layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 3, so at least four entries are needed; the class is resolved first, and if
   * that lookup throws, no later argument is examined.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IClassName className = registry.getClassName(directiveArguments[0]);
    // The method name is resolved on its own through the registry, apart from the class looked up
    // just above.
    IMethodName methodName = registry.getMethodName(directiveArguments[1]);
    TracerName tracerName = TracerName.getTracerName(directiveArguments[2]);
    // The message is passed on as written.
    String message = directiveArguments[3];

    // ========  return the directive
    return new TraceOneMethodWithParametersIfInheritsDirective(
        directiveBlockTitle, directiveLineNumber, className, methodName, tracerName, message);
  }
}
