/*
 * Registers one method tracer per directive: applyToSettings hands the settings builder a
 * MethodTracerBuilder that pairs a CORBA class matcher with a matcher for one named method, plus
 * the directive's source and line.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IMethodName;

public final class TraceOneMethodIfCorbaDirective extends ADirective {

  private final IMethodName fMethodName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceOneMethodIfCorbaDirective(String pSource, int pLineNumber, IMethodName pMethodName, TracerName pTracerName,
      String pNameParameter) {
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
    // The class matcher is built with no arguments, so apart from source and line only the stored
    // method name, tracer name and name parameter vary between directives of this kind.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGCorbaClassMatcher(),
        new NamedMethodMatcher(getMethodName()), getTracerName(), getNameParameter()));
  }

}
