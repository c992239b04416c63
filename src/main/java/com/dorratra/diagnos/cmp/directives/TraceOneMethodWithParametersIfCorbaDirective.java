/*
 * Registers a tracer for one named method on classes picked by an argument-less CORBA class
 * matcher, with the same trailing true as the other WithParameters directives.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodWithParametersIfCorbaDirective extends ADirective {

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodWithParametersIfCorbaDirective(String pSource, int pLineNumber, IMethodName pMethodName,
      TracerName pTracerName, String pNameParameter) {
    super(pSource, pLineNumber);
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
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
    // Apart from the final true, this is the same builder call as in
    // TraceOneMethodIfCorbaDirective, so the two differ only in what that boolean selects in
    // MethodTracerBuilder.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), true));
  }
}
