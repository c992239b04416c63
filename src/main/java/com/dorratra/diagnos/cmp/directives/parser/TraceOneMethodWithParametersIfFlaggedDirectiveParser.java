/*
 * Builds a TraceOneMethodWithParametersIfFlaggedDirective from four arguments: a flag, a method, a
 * tracer name and a message. The flag comes first and is resolved through FlagName. The method
 * name goes through the IClassSchemaPolicy and the tracer name through TracerName. The message
 * stays raw text, and the block title and line number are stored with the result.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithParametersIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodWithParameters-type directives.
 */
public final class TraceOneMethodWithParametersIfFlaggedDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  A flagName, one method, a tracerName, and a message.
    return 4;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceOneMethodWithParametersIfFlagged:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the flag-method-tracer syntax key, whose order matches argument positions 0 to 2 here.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 3, so at least four entries are needed; position 0 is the flag, which
   * differs from the labeled parser, where the flag sits at position 3.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    FlagName flagName = FlagName.getFlagName(directiveArguments[0]);
    IMethodName methodName = registry.getMethodName(directiveArguments[1]);
    TracerName tracerName = TracerName.getTracerName(directiveArguments[2]);
    // The message is kept verbatim as the last argument.
    String message = directiveArguments[3];

    // ========  return the directive
    return new TraceOneMethodWithParametersIfFlaggedDirective(
        directiveBlockTitle, directiveLineNumber, flagName, methodName, tracerName, message);
  }
}
