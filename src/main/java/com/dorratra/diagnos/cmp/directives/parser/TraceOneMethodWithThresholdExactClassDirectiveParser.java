/*
 * Builds a TraceOneMethodWithThresholdExactClassDirective from five arguments: a class, a method,
 * a tracer name, a histogram suffix and a threshold. The class and method names are resolved
 * through the IClassSchemaPolicy, and the tracer name through TracerName. The suffix stays raw
 * text, while the threshold is the one argument turned into a number, by the inherited
 * nonNegativeIntegerArgument helper. The block title and line number go to the directive with
 * them.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithThresholdExactClassDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodWithThreshold-type directives.
 */
public final class TraceOneMethodWithThresholdExactClassDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One class, one method, a tracerName, a unique histogram suffix, and an integer threshold.
    return 5;
  }

  public String getDirectiveKeyword() {
    // The keyword says OfClass; directive text must match it exactly, colon included.
    return "TraceOneMethodWithThresholdOfClass:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses a syntax key that adds a threshold slot to the class-method-tracer shape.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Class_Method_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 4, so at least five entries are needed; the steps run in argument order, so
   * if an earlier lookup throws, the threshold is never converted.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    IClassName className = registry.getClassName(directiveArguments[0]);
    IMethodName methodName = registry.getMethodName(directiveArguments[1]);
    TracerName tracerName = TracerName.getTracerName(directiveArguments[2]);
    // The suffix is kept as raw text and handed to the directive unchanged.
    String histogramSuffix = directiveArguments[3];
    // This is the only numeric argument, and it is converted last, through the inherited
    // nonNegativeIntegerArgument helper.
    int thresholdTime = nonNegativeIntegerArgument(directiveArguments[4]);

    // ========  return the directive
    return new TraceOneMethodWithThresholdExactClassDirective(
        directiveBlockTitle, directiveLineNumber, className, methodName, tracerName, histogramSuffix, thresholdTime);
  }

}
