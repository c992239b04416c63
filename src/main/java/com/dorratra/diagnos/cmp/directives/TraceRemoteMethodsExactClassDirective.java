/*
 * Registers a tracer over every method that RemoteMethodMatcher accepts on classes chosen by a
 * DGExactClassMatcher built from the stored class name; no method name is stored, so the method
 * side is fixed.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.RemoteMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;

public final class TraceRemoteMethodsExactClassDirective extends ADirective {

  private final IClassName fClassName;

  private final TracerName fTracerName;

  private final String fNameParameter;

  public TraceRemoteMethodsExactClassDirective(String pSource, int pLineNumber, IClassName pClassName,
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
    // RemoteMethodMatcher is built with no arguments, so apart from source and line the class
    // name, tracer name and name parameter are the only values that vary between directives of
    // this kind.
    pSettings.addTracer(new MethodTracerBuilder(getSource(), getLineNumber(), new DGExactClassMatcher(getClassName()),
        new RemoteMethodMatcher(), getTracerName(), getNameParameter()));
  }
}
