/*
 * Registers a tracer for one named method inside a flag's tracer group: the group is looked up by
 * flag name and its class matcher decides which classes match, so the flag rather than this
 * directive chooses the classes.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodIfFlaggedDirective extends ADirective {

  private final FlagName fFlagName;

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodIfFlaggedDirective(String pSource, int pLineNumber, FlagName pFlagName, IMethodName pMethodName,
      TracerName pTracerName, String pNameParameter) {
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
    // Fetched first because both the class matcher and the group itself come from it; the same
    // group object is then handed to the tracer builder as its last argument, tying the tracer to
    // that flag.
    TracerGroupBuilder group = pSettings.getTracerGroupBuilder(getFlagName());
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), group.getClassMatcher(),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter(), group));
  }
}
