/*
 * Rewrites classes that refer to a source class so that they use a replacement class instead, at
 * two levels: a class mutation for the superclass and a method mutation for each method body. The
 * doShould predicates filter the work. A class qualifies only if its tracer group does not skip
 * it, it references the source class, and it is not the source class itself. Within such a class,
 * only methods with bytecode get a method mutation. Both mutations receive this object and read
 * the source and replacement names through its getters.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteClassTransformationBuilder;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Substitutes the replacement class for the source class, both as superclass
 * and within every method that has bytecode.
 * 
 */
public final class SubstituteClassTransformation
extends AClassAndEveryMethodTransformation
implements ITracerGroupTransformation
{
  /**
   * May be null, because the three-argument constructor passes null; equals and hashCode both
   * allow for that.
   */
  private final TracerGroup fTracerGroup;
  private final IClassName fSourceClass;
  private final IClassName fReplacementClass;

  public SubstituteClassTransformation(final ICompilerLog aLog, final IClassName aSourceClass, final IClassName aReplacementClass)
  {
    this(aLog, null, aSourceClass, aReplacementClass);
  }

  public SubstituteClassTransformation(final ICompilerLog aLog, final TracerGroup aTracerGroup, final IClassName aSourceClass, final IClassName aReplacementClass)
  {
    super(aLog);
    fTracerGroup = aTracerGroup;
    fSourceClass = aSourceClass;
    fReplacementClass = aReplacementClass;
  }

  @Override
  public TracerGroup getTracerGroup()
  {
    return fTracerGroup;
  }

  public IClassName getSourceClass()
  {
    return fSourceClass;
  }

  public IClassName getReplacementClass()
  {
    return fReplacementClass;
  }

  private static boolean nullEquals(final Object o1, final Object o2)
  {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  @Override
  public boolean equals(final Object obj)
  {
    // instanceof is enough without a getClass check because the class is final, so equality stays
    // symmetric.
    if (obj instanceof SubstituteClassTransformation)
    {
      final SubstituteClassTransformation sct = (SubstituteClassTransformation)obj;
      // The tracer group goes through nullEquals because it may be null, while the source and
      // replacement classes are dereferenced directly.
      return getSourceClass().equals(sct.getSourceClass()) && getReplacementClass().equals(sct.getReplacementClass()) && nullEquals(getTracerGroup(), sct.getTracerGroup());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Folds in the same three fields that equals compares, so equal transformations give equal
    // hash codes.
    int result = 0x11;
    result = HashCodeUtils.accumulateHashCode(result, getSourceClass());
    result = HashCodeUtils.accumulateHashCode(result, getReplacementClass());
    result = HashCodeUtils.accumulateHashCode(result, getTracerGroup());
    return result;
  }

  public boolean isClassStructureAltering()
  {
    return true;
  }

  @Override
  public String toString()
  {
    // With no tracer group this reads, for example, "source Class = A replacement Class = B tracer
    // group = null", since appending a null reference writes "null".
    return new StringBuffer().append("source Class = ").append(getSourceClass()).append(" replacement Class = ").append(getReplacementClass()).append(" tracer group = ").append(getTracerGroup()).toString();
  }

  private static boolean mutatedClassIsSourceClass(final IModeledClass mutatedClass, final IClassName sourceClass)
  {
    return mutatedClass.getClassName().equals(sourceClass);
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // The checks short-circuit from left to right, so the reference scan runs only on classes the
    // tracer group does not skip. Excluding the source class keeps its references to itself from
    // being rewritten to the replacement.
    return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()) && targetClass.referencesClass(getSourceClass()) && !mutatedClassIsSourceClass(targetClass, getSourceClass());
  }

  protected boolean doShouldMutateClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // Every class that passed doShouldProcessClass gets the superclass mutation; nothing here
    // compares the class's superclass with the source class.
    return true;
  }

  protected IMutation doGenerateClassMutation(final DGCompilerSettings settings, final IClassMutator mutator, final IModeledClass targetClass)
  {
    return mutator.newSubstituteSuperclassClassMutation(settings, targetClass, this);
  }

  protected boolean doShouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod)
  {
    // Abstract and native methods carry no bytecode in the class file, so they get no method
    // mutation.
    return targetMethod.hasBytecode();
  }

  protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings, final IMethodMutator mutator, final IModeledMethod targetMethod)
  {
    return mutator.newSubstituteClassMethodMutation(settings, targetMethod, this);
  }

  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    // Turns this transformation back into builder form, using the settings builder's tracer group
    // builder for this group and the same source and replacement classes.
    return new SubstituteClassTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()), getSourceClass(), getReplacementClass());
  }
}
