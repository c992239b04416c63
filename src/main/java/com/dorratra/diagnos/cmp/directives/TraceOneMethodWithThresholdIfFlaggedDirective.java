/*
 * Registers a thresholded tracer for one named method inside a flag's tracer group: the group
 * supplies the class matcher and is passed to the builder after the threshold text.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodWithThresholdIfFlaggedDirective extends ADirective {

  private final FlagName fFlagName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  /**
   * Kept as a plain int with no range check; it only becomes text inside applyToSettings.
   */
  private final int fThreshold;

  public TraceOneMethodWithThresholdIfFlaggedDirective(String pSource, int pLineNumber, FlagName pFlagName,
      IMethodName pMethodName, TracerName pTracerName, String pNameParameter, int pThresholdParameter) {
    super(pSource, pLineNumber);
    fFlagName = pFlagName;
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
    fThreshold = pThresholdParameter;
  }

  private FlagName getFlagName() {
    return fFlagName;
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
    // Fetched once and used twice, for its class matcher and as the builder's last argument; the
    // threshold goes in before it as decimal text, for example 1000 as "1000".
    TracerGroupBuilder group = pSettings.getTracerGroupBuilder(getFlagName());
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), group.getClassMatcher(),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), String.valueOf(getThreshold()),
        group));
  }
}
