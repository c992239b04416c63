/*
 * Registers a dynamic tracer for one named method on classes matched by
 * DGDeepInheritedClassMatcher, optionally tied to a flag's tracer group, and can export the same
 * settings through a callback; applyToSettings and IExportableDirective_export read the same
 * fields.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodIfInheritsLabeledDirective extends ADirective implements IExportableDirective {

  private final IClassName fClassName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  /**
   * May be null; then no tracer group is fetched or changed and the builder receives a null group.
   */
  private final FlagName fFlagName;

  private final String fNameParameter;

  private final String fLabel;

  public TraceOneMethodIfInheritsLabeledDirective(String pSource, int pLineNumber, IClassName pClassName,
      IMethodName pMethodName, TracerName pTracerName, String pNameParameter, String pLabel, FlagName pFlag) {
    super(pSource, pLineNumber);
    fClassName = pClassName;
    fMethodName = pMethodName;
    fTracerName = pTracerName;
    fNameParameter = pNameParameter;
    fLabel = pLabel;
    fFlagName = pFlag;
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

  private String getLabel() {
    return fLabel;
  }

  @Override
  protected void applyToSettings(CompilerSettingsBuilder pSettings) {
    TracerGroupBuilder tracerGroupBuilder = null;
    if (fFlagName != null) {
      tracerGroupBuilder = pSettings.getTracerGroupBuilder(fFlagName);
      // Marking the group declared and enabled means naming a flag here turns that group on in the
      // settings being built.
      tracerGroupBuilder.setDeclared(true);
      tracerGroupBuilder.setEnabled(true);
    }
    // The class name is passed twice, inside the matcher and as the final argument, and the two
    // booleans are fixed at false and true.
    pSettings.addTracer(new DynamicMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(),
        new DGDeepInheritedClassMatcher(getClassName()), new NamedMethodMatcher(getMethodName()), getTracerName(),
        getNameParameter(), tracerGroupBuilder, getLabel(), false, true, fClassName));
  }

  @Override
  public void IExportableDirective_export(IExportDirectiveCallback pCallback) {
    // Exports the stored fields with the flag possibly null, then a fixed true and two nulls.
    pCallback.export(getSource(), fFlagName, getClassName(), getMethodName(), getTracerName(), getNameParameter(),
        getLabel(), true, null, null);
  }
}
