/*
 * Turns one labeled, inheritance-conditioned method-tracing line into a
 * TraceOneMethodIfInheritsLabeledDirective. The keyword, the count of six arguments and the help
 * message describe the syntax this parser accepts. parseDirective resolves the class and method
 * names through the IClassSchemaPolicy and looks up the flag and tracer names. It keeps the label
 * and message as raw text and passes the block title and line number on, so the directive
 * remembers where it was written.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodIfInheritsLabeledDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodIfInherits-type directives with labels.
 */
public final class TraceOneMethodIfInheritsLabeledDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One class, one method, a filterLabel, a flagName, a tracerName, a message.
    return 6;
  }

  public String getDirectiveKeyword() {
    // The words run WithLabel then IfInherits, and the colon is part of the keyword, so directive
    // text must use exactly this spelling.
    return "TraceOneMethodWithLabelIfInherits:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // The keyword is nested in a syntax-key message, which is wrapped in the generic
    // expected-syntax message; the keyword shown comes from getDirectiveKeyword.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Fixed positions: 0 class, 1 method, 2 filter label, 3 flag, 4 tracer, 5 message; indexes up to
   * 5 are read, so the array needs at least six entries.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IClassName className = registry.getClassName(directiveArguments[0]);  // may throw ClassFileException
    IMethodName methodName = registry.getMethodName(directiveArguments[1]);
    // Values are read out of position order, and the constructor wants tracer, message, label,
    // flag in that order.
    TracerName tracerName = TracerName.getTracerName(directiveArguments[4]);
    String message = directiveArguments[5];
    // Label and message are both plain strings, so the compiler would not catch a swap of these
    // two positions.
    String filterLabel = directiveArguments[2];
    FlagName requiredFlag = FlagName.getFlagName(directiveArguments[3]);

    // ========  return the directive
    return new TraceOneMethodIfInheritsLabeledDirective(
        directiveBlockTitle, directiveLineNumber, className, methodName, tracerName, message, filterLabel, requiredFlag);
  }
}
