/*
 * Builds a TraceRemoteMethodsIfCorbaDirective from just two arguments, a tracer name and a
 * message. It is the one parser in this set that never calls the IClassSchemaPolicy, so the
 * registry parameter has no effect on its result. The block title and line number are still passed
 * on so the directive keeps its source position.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfCorbaDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceRemoteMethodsIfCorba-type directives.
 */
public final class TraceRemoteMethodsIfCorbaDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  A tracerName and a message.
    return 2;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceRemoteMethodsIfCorba:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the tracer-only syntax key, since neither a class nor a method is given.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 and 1, so at least two entries are needed; no class or method name is
   * resolved.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    TracerName tracerName = TracerName.getTracerName(directiveArguments[0]);
    // The message is kept verbatim.
    String message = directiveArguments[1];

    // ========  return the directive
    return new TraceRemoteMethodsIfCorbaDirective(
        directiveBlockTitle, directiveLineNumber, tracerName, message);
  }
}
