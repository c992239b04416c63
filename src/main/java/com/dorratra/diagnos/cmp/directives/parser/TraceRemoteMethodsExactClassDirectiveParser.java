/*
 * Builds a TraceRemoteMethodsExactClassDirective from three arguments: a class, a tracer name and
 * a message. Unlike the one-method parsers it reads no method name, so the IClassSchemaPolicy is
 * asked only for the class. The tracer name goes through TracerName, the message stays raw text,
 * and the block title and line number are stored on the directive.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceRemoteMethods-type directives.
 */
public final class TraceRemoteMethodsExactClassDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One class, a tracerName, and a message.
    return 3;
  }

  public String getDirectiveKeyword() {
    // The keyword says OfClass; directive text must match it exactly, colon included.
    return "TraceRemoteMethodsOfClass:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the class-tracer syntax key, which has no method slot, matching the three-argument
    // layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 2, so at least three entries are needed; the class lookup comes first, and
   * if it throws, no later argument is examined.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IClassName className = registry.getClassName(directiveArguments[0]);
    // Position 1 holds the tracer name here, since no method slot comes before it.
    TracerName tracerName = TracerName.getTracerName(directiveArguments[1]);
    // The message is passed on as written.
    String message = directiveArguments[2];

    // ========  return the directive
    return new TraceRemoteMethodsExactClassDirective(
        directiveBlockTitle, directiveLineNumber, className, tracerName, message);
  }
}
