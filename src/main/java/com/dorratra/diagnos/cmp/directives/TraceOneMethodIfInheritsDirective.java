/*
 * Registers a tracer for one named method on classes matched by inheritance from a given class:
 * applyToSettings wraps the stored class name in a DGInheritedClassMatcher and the method name in
 * a NamedMethodMatcher, then adds the resulting builder to the settings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodIfInheritsDirective extends ADirective {

  private final IClassName fClassName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodIfInheritsDirective(String pSource, int pLineNumber, IClassName pClassName,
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
    // Unlike the labeled variant, this uses DGInheritedClassMatcher rather than
    // DGDeepInheritedClassMatcher and passes no tracer group and no trailing flags, so the
    // builder's shorter constructor is used.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(),
        new DGInheritedClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(),
        getNameParameter()));
  }
}
