/*
 * Registers a tracer over the methods RemoteMethodMatcher accepts on classes matched by a
 * DGInheritedClassMatcher over the stored class name.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceRemoteMethodsIfInheritsDirective extends ADirective {

  /**
   * Base name handed to DGInheritedClassMatcher; it is the only stored value that narrows the
   * classes.
   */
  private final IClassName fClassName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceRemoteMethodsIfInheritsDirective(String pSource, int pLineNumber, IClassName pClassName,
      TracerName pTracerName, String pNameParameter) {
    super(pSource, pLineNumber);
    fClassName = pClassName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
  }

  private IClassName getClassName() {
    return fClassName;
  }

  private TracerName getTracerName() {
    return fTracerName;
  }

  private String getNameParameter() {
    return fNameParameter;
  }

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    // Same shape as TraceOneMethodIfInheritsDirective with the named-method matcher swapped for
    // RemoteMethodMatcher; no method name, group or trailing flag is passed.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(),
        new DGInheritedClassMatcher(getClassName()), new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
  }
}
