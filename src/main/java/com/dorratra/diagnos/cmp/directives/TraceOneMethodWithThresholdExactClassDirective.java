/*
 * Registers a tracer for one named method on classes chosen by a DGExactClassMatcher, with an
 * integer threshold that is handed to the builder as text.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodWithThresholdExactClassDirective extends ADirective {

  private final IClassName fClassName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  /**
   * Stored as the int received; no range check is made, so zero or negative values pass straight
   * through.
   */
  private final int fThreshold;

  public TraceOneMethodWithThresholdExactClassDirective(String pSource, int pLineNumber, IClassName pClassName,
      IMethodName pMethodName, TracerName pTracerName, String pNameParameter, int pThresholdParameter) {
    super(pSource, pLineNumber);
    fClassName = pClassName;
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
    fThreshold = pThresholdParameter;
  }

  private IClassName getClassName() {
    return fClassName;
  }

  private IMethodName getMethodName() {
    return fMethodName;
  }

  private TracerName getTracerName() {
    return fTracerName;
  }

  private String getNameParameter() {
    return fNameParameter;
  }

  private int getThreshold() {
    return fThreshold;
  }

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // String.valueOf turns the threshold into its decimal text, so 250 becomes "250" and -5
    // becomes "-5"; this string fills the slot where the WithParameters variants pass a boolean.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), String.valueOf(getThreshold())));
  }

}
