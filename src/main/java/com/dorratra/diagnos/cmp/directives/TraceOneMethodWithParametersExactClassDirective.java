/*
 * Registers a tracer for one named method on classes chosen by a DGExactClassMatcher built from
 * the stored class name; applyToSettings creates the matchers fresh on each call and adds one
 * MethodTracerBuilder to the settings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodWithParametersExactClassDirective extends ADirective {

  private final IClassName fClassName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodWithParametersExactClassDirective(String pSource, int pLineNumber, IClassName pClassName,
      IMethodName pMethodName, TracerName pTracerName, String pNameParameter) {
    super(pSource, pLineNumber);
    fClassName = pClassName;
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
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

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // The trailing true is the argument that the same call in TraceOneMethodIfInheritsDirective
    // and TraceOneMethodIfCorbaDirective leaves out; the rest of the argument list keeps the same
    // order.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), true));
  }
}
