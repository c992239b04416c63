/*
 * No class is filtered out, because doShouldProcessClass always accepts. Only doShouldMutateMethod
 * narrows the work, to methods that have bytecode. The mutator receives this object, through which
 * it can read the instrumentation class name.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Applies a throw-exception mutation to every method that has bytecode
 * 
 */
public final class ThrowExceptionTransformation
extends AEveryMethodTransformation
{
  private final IClassName fInstrumentationClassName;

  public ThrowExceptionTransformation(final ICompilerLog aLog, final IClassName instrumentationClassName)
  {
    super(aLog);
    fInstrumentationClassName = instrumentationClassName;
  }

  public IClassName getInstrumentationClassName()
  {
    return fInstrumentationClassName;
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, IModeledClass targetClass)
  {
    // No tracer group is held, so, unlike the other transformations, nothing here consults
    // ClassSettingsApplier.
    return true;
  }

  protected boolean doShouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod)
  {
    // Abstract and native methods have no bytecode to change, so they are passed over.
    return targetMethod.hasBytecode();
  }

  protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings, final IMethodMutator mutator, final IModeledMethod targetMethod)
  {
    return mutator.newThrowExceptionMethodMutation(settings, targetMethod, this);
  }

  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    // The builder is constructed without arguments, so it holds none of this transformation's
    // state.
    return new ThrowExceptionTransformationBuilder();
  }
}
