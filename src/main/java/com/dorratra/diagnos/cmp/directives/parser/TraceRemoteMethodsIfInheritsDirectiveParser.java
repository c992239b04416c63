/*
 * Builds a TraceRemoteMethodsIfInheritsDirective from three arguments: a class, a tracer name and
 * a message. Its layout and lookups are the same as in the exact-class remote-methods parser; only
 * the directive type built differs. The class is resolved through the IClassSchemaPolicy, the
 * tracer through TracerName, and the block title and line number go along with them.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceRemoteMethodsIfInheritsDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceRemoteMethodsIfInherits-type directives.
 */
public final class TraceRemoteMethodsIfInheritsDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One class, a tracerName, and a message.
    return 3;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceRemoteMethodsIfInherits:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Shares the class-tracer syntax key with the exact-class remote-methods parser, so both show
    // the same help layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Class_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 2, so at least three entries are needed; if the class lookup throws, the
   * tracer name is never examined.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IClassName className = registry.getClassName(directiveArguments[0]);
    // Position 1 holds the tracer name, since no method slot is read.
    TracerName tracerName = TracerName.getTracerName(directiveArguments[1]);
    // The message is kept as raw text.
    String message = directiveArguments[2];

    // ========  return the directive
    return new TraceRemoteMethodsIfInheritsDirective(
        directiveBlockTitle, directiveLineNumber, className, tracerName, message);
  }
}
