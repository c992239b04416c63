/*
 * Builds a TraceOneMethodWithThresholdIfFlaggedDirective from five arguments: a flag, a method, a
 * tracer name, a histogram suffix and a threshold. The flag takes the first slot, where the
 * exact-class threshold variant has a class. The method goes through the IClassSchemaPolicy and
 * the tracer through TracerName. The threshold is converted by the inherited
 * nonNegativeIntegerArgument helper, and the directive is built with the block title and line
 * number.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodWithThresholdIfFlaggedDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A parser making TraceOneMethodWithThreshold-type directives.
 */
public final class TraceOneMethodWithThresholdIfFlaggedDirectiveParser extends ASingleDirectiveParser {

  public int getArgumentCount() {
    //  One flag, one method, a tracerName, a unique histogram suffix, and an integer threshold.
    return 5;
  }

  public String getDirectiveKeyword() {
    // Directive text must match this keyword exactly, colon included.
    return "TraceOneMethodWithThresholdIfFlagged:";
  }

  public ILocalizableMessage getHelpMessage(String directiveKeyword) {
    // Uses the flag-method-tracer-threshold syntax key, which matches this five-slot layout.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
        new FormattedLocalizableMessage("Diagnos_Parsing_Flag_Method_Tracer_Name_Threshold_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  /**
   * Reads indexes 0 to 4, so at least five entries are needed; the flag is resolved first, before
   * any registry lookup.
   */
  public IDirective parseDirective(IClassSchemaPolicy registry, String directiveKeyword, String[] directiveArguments, String directiveBlockTitle, int directiveLineNumber) throws ClassFileException, DGParserException, InvalidDirectiveException {
    // ========  getters
    FlagName flagName = FlagName.getFlagName(directiveArguments[0]);
    // Only the method passes through the registry here; no class name is read.
    IMethodName methodName = registry.getMethodName(directiveArguments[1]);
    TracerName tracerName = TracerName.getTracerName(directiveArguments[2]);
    // The histogram suffix is kept as raw text.
    String histogramSuffix = directiveArguments[3];
    // Converted last, so an earlier lookup that throws stops parsing before this number is read.
    int thresholdTime = nonNegativeIntegerArgument(directiveArguments[4]);

    // ========  return the directive
    return new TraceOneMethodWithThresholdIfFlaggedDirective(
        directiveBlockTitle, directiveLineNumber, flagName, methodName, tracerName, histogramSuffix, thresholdTime);
  }
}
