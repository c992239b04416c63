/*
 * Registers a tracer over the methods a RemoteMethodMatcher accepts on classes a
 * DGCorbaClassMatcher accepts; both matchers take no arguments.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;

public final class TraceRemoteMethodsIfCorbaDirective extends ADirective {

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceRemoteMethodsIfCorbaDirective(String pSource, int pLineNumber, TracerName pTracerName,
      String pNameParameter) {
    super(pSource, pLineNumber);
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
  }

  private TracerName getTracerName() {
    return fTracerName;
  }

  private String getNameParameter() {
    return fNameParameter;
  }

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // With both matchers fixed, the tracer name and name parameter are, besides source and line,
    // the only inputs that differ from one directive of this kind to another.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(),
        new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
  }
}
