/*
 * Applies a substitute-object-reference-result mutation to the methods that match a named source
 * method. Classes pass through two filters: the tracer-group skip check, and then the group's
 * class matcher when a group is set. Methods are matched by name through a matcher built once in
 * the constructor, and only methods with bytecode are mutated. The mutator receives this object
 * and reads the source and substitution methods from it.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.SubstituteObjRefResultTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class SubstituteObjRefResultTransformation
extends AEveryMethodTransformation
{
  /**
   * Null when built with the three-argument constructor; doShouldProcessClass then accepts every
   * class that the skip check lets through.
   */
  private final TracerGroup fTracerGroup;
  private final IMethodName fSourceMethod;
  private final FullyQualifiedMethodName fSubstitutionMethod;
  private final IMethodMatcher fMethodMatcher;

  public SubstituteObjRefResultTransformation(final ICompilerLog aLog, final IMethodName aSourceMethod, final FullyQualifiedMethodName aSubstitutionMethod)
  {
    this(aLog, null, aSourceMethod, aSubstitutionMethod);
  }

  public SubstituteObjRefResultTransformation(final ICompilerLog aLog, final TracerGroup aTracerGroup, final IMethodName aSourceMethod, final FullyQualifiedMethodName aSubstitutionMethod)
  {
    super(aLog);
    fTracerGroup = aTracerGroup;
    fSourceMethod = aSourceMethod;
    fSubstitutionMethod = aSubstitutionMethod;
    // Must follow the assignment of fSourceMethod, since getSourceMethod reads that field. Built
    // once here rather than for each method.
    fMethodMatcher = new NamedMethodMatcher(getSourceMethod());
  }

  public TracerGroup getTracerGroup()
  {
    return fTracerGroup;
  }

  public IMethodName getSourceMethod()
  {
    return fSourceMethod;
  }

  public FullyQualifiedMethodName getSubstitutionMethod()
  {
    return fSubstitutionMethod;
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, IModeledClass targetClass)
  {
    // When a tracer group is set, the class must also satisfy that group's class matcher. For
    // example, a group whose matcher rejects class X leaves X untouched even if the skip check
    // passes it.
    return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()) && (getTracerGroup() == null || getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass));
  }

  protected boolean doShouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod)
  {
    // The name match runs first, so hasBytecode is only asked of methods that carry the source
    // method's name.
    return fMethodMatcher.IMethodMatcher_matches(targetMethod) && targetMethod.hasBytecode();
  }

  protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings, final IMethodMutator mutator, final IModeledMethod targetMethod)
  {
    return mutator.newSubstituteObjRefResultMethodMutation(settings, targetMethod, this);
  }
  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    // Carries the tracer group as the settings builder's matching tracer group builder, and passes
    // the source and substitution methods unchanged.
    return new SubstituteObjRefResultTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()),
                                                                                        getSourceMethod(), getSubstitutionMethod());
  }
}
