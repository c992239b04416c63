/*
 * Builds a TraceRemoteMethodsIfFlaggedDirective from three arguments: a flag, a tracer name and a
 * message. The flag is resolved through FlagName and the tracer name through TracerName. No class
 * or method is read, so the IClassSchemaPolicy is never called. The block title and line number
 * are passed on for reporting.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceRemoteMethodsIfFlagged-type directives.
 */
public final class TraceRemoteMethodsIfFlaggedDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  A flagName, a tracerName, and a message.
    return 3;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceRemoteMethodsIfFlagged:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the flag-tracer syntax key, whose order matches argument positions 0 and 1.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 2, so at least three entries are needed; the flag is resolved first, and if
   * that lookup throws, the tracer name is never examined.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    FlagName flagName = FlagName.getFlagName(directiveArguments[0]);
    // Position 1 holds the tracer, just after the flag.
    TracerName tracerName = TracerName.getTracerName(directiveArguments[1]);
    // The message is passed on as written.
    String message = directiveArguments[2];

    // ========  return the directive
    return new TraceRemoteMethodsIfFlaggedDirective(
        directiveBlockTitle, directiveLineNumber, flagName, tracerName, message);
  }
}
