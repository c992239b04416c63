/*
 * Registers a tracer for one named method inside the tracer group named by a flag, taking the
 * group's class matcher as the class filter and passing a trailing true like the other
 * WithParameters directives.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodWithParametersIfFlaggedDirective extends ADirective {

  private final FlagName fFlagName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodWithParametersIfFlaggedDirective(String pSource, int pLineNumber, FlagName pFlagName,
      IMethodName pMethodName, TracerName pTracerName, String pNameParameter) {
    super(pSource, pLineNumber);
    fFlagName = pFlagName;
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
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

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // Looked up before the builder is made because it supplies two of its arguments, the class
    // matcher and the group; the group argument comes just before the trailing true in this
    // constructor.
    TracerGroupBuilder group = pSettings.getTracerGroupBuilder(getFlagName());
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), group.getClassMatcher(),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), group, true));
  }
}
