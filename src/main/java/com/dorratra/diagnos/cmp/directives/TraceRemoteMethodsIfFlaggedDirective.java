/*
 * Registers a tracer over the methods RemoteMethodMatcher accepts, limited to the classes of the
 * tracer group named by a flag, and attaches that group to the tracer.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceRemoteMethodsIfFlaggedDirective extends ADirective {

  private final FlagName fFlagName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceRemoteMethodsIfFlaggedDirective(String pSource, int pLineNumber, FlagName pFlagName,
      TracerName pTracerName, String pNameParameter) {
    super(pSource, pLineNumber);
    fFlagName = pFlagName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
  }

  private FlagName getFlagName() {
    return fFlagName;
  }

  private TracerName getTracerName() {
    return fTracerName;
  }

  private String getNameParameter() {
    return fNameParameter;
  }

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // The group must be fetched before the builder because it provides both the class matcher and
    // the last constructor argument; its class matcher is read at the moment applyToSettings runs.
    TracerGroupBuilder group = pSettings.getTracerGroupBuilder(getFlagName());
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), group.getClassMatcher(),
        new RemoteMethodMatcher(), getTracerName(), getNameParameter(), group));
  }
}
