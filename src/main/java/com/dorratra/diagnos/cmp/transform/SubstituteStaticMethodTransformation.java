/*
 * Requests one class-level mutation that redirects a fully qualified source static method to a
 * fully qualified replacement method. A class is processed whenever the tracer-group skip check
 * does not exclude it. There is no reference test and no method-level hook, so every processed
 * class is handed to the class mutator, which reads both method names from this object.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteStaticMethodTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IModeledClass;

public final class SubstituteStaticMethodTransformation
extends AClassTransformation
{
  /**
   * Null when built with the three-argument constructor, which leaves the skip check to decide on
   * a null group.
   */
  private final TracerGroup fTracerGroup;
  private final FullyQualifiedMethodName fSourceMethod;
  private final FullyQualifiedMethodName fReplacementMethod;

  public SubstituteStaticMethodTransformation(final ICompilerLog aLog, final FullyQualifiedMethodName aSourceMethod, final FullyQualifiedMethodName aReplacementMethod)
  {
    this(aLog, null, aSourceMethod, aReplacementMethod);
  }

  public SubstituteStaticMethodTransformation(final ICompilerLog aLog, final TracerGroup aTracerGroup, final FullyQualifiedMethodName aSourceMethod, final FullyQualifiedMethodName aReplacementMethod)
  {
    super(aLog);
    fTracerGroup = aTracerGroup;
    fSourceMethod = aSourceMethod;
    fReplacementMethod = aReplacementMethod;
  }

  public TracerGroup getTracerGroup()
  {
    return fTracerGroup;
  }

  public FullyQualifiedMethodName getSourceMethod()
  {
    return fSourceMethod;
  }

  public FullyQualifiedMethodName getReplacementMethod()
  {
    return fReplacementMethod;
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // No class-matcher step follows, so a set tracer group filters only through
    // ClassSettingsApplier.
    return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup());
  }

  protected boolean doShouldMutateClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // Always true, so doShouldProcessClass is the only gate before the class mutation is
    // generated.
    return true;
  }

  protected IMutation doGenerateClassMutation(final DGCompilerSettings settings, final IClassMutator mutator, final IModeledClass targetClass)
  {
    // The mutator gets this transformation, from which it reads the source and replacement
    // methods.
    return mutator.newSubstituteStaticMethodClassMutation(settings, targetClass, this);
  }

  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    // Turns the tracer group into the settings builder's tracer group builder and passes both
    // method names unchanged.
    return new SubstituteStaticMethodTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceMethod(), getReplacementMethod());
  }
}
