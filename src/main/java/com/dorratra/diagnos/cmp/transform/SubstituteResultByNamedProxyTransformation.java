/*
 * Applies a substitute-result-by-named-proxy mutation to methods that match a named source method,
 * with the proxy identified by a substituter name string. Class filtering is the same two-step
 * tracer-group test as the other method-level substitutions. Method filtering uses a name matcher
 * and requires bytecode. Only the instrumentation class and the substituter name have public
 * getters, so those are the values exposed to callers holding this object, such as the mutator
 * that receives it.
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
import com.dorratra.diagnos.cmp.transform.builder.SubstituteResultByNamedProxyTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public class SubstituteResultByNamedProxyTransformation
extends AEveryMethodTransformation
{
  /**
   * These fields are not final, but they are set only in the constructor and nothing shown here
   * reassigns them.
   */
  private TracerGroup tracerGroup;
  private IMethodName sourceMethod;
  private String substituterName;
  private IMethodMatcher methodMatcher;
  private IClassName instrumentationClass;

  public SubstituteResultByNamedProxyTransformation(ICompilerLog log, IClassName instrumentationClass, IMethodName sourceMethod, String substituterName)
  {
    this(log, instrumentationClass, null, sourceMethod, substituterName);
  }

  public SubstituteResultByNamedProxyTransformation(ICompilerLog log, IClassName instrumentationClass, TracerGroup tracerGroup, IMethodName sourceMethod, String substituterName)
  {
    super(log);
    this.instrumentationClass = instrumentationClass;
    this.tracerGroup = tracerGroup;
    this.sourceMethod = sourceMethod;
    this.substituterName = substituterName;
    // Depends on sourceMethod having been assigned just above, since getSourceMethod reads it;
    // reordering these lines would build the matcher from null.
    methodMatcher = new NamedMethodMatcher(getSourceMethod());
  }

  public IClassName getInstrumentationClass()
  {
    return instrumentationClass;
  }

  /**
   * Private, like getSourceMethod, so code outside this class cannot read the tracer group or
   * source method through these getters.
   */
  private TracerGroup getTracerGroup()
  {
    return tracerGroup;
  }

  private IMethodName getSourceMethod()
  {
    return sourceMethod;
  }

  public String getSubstituterName()
  {
    return substituterName;
  }

  public ITransformationBuilder generateTransformationBuilder(CompilerSettingsBuilder builder)
  {
    return new SubstituteResultByNamedProxyTransformationBuilder(builder.getTracerGroupBuilder(getTracerGroup()),
                                                                 getSourceMethod(), getSubstituterName());
  }

  protected IMutation doGenerateMethodMutation(final DGCompilerSettings settings, final IMethodMutator mutator,
                                               final IModeledMethod targetMethod)
  {
    // Passes this transformation itself, which gives the mutator access to the public getters for
    // the instrumentation class and the substituter name.
    return mutator.newSubstituteResultByNamedProxyMethodMutation(settings, targetMethod, this);
  }

  protected boolean doShouldMutateMethod(final DGCompilerSettings settings, final IModeledMethod targetMethod)
  {
    // The name match comes first, so methods with other names are rejected before the bytecode
    // check.
    return methodMatcher.IMethodMatcher_matches(targetMethod) && targetMethod.hasBytecode();
  }

  protected boolean doShouldProcessClass(final DGCompilerSettings settings, final IModeledClass targetClass)
  {
    // A null tracer group means only the skip check applies. A non-null group also requires its
    // class matcher to accept the class.
    return !ClassSettingsApplier.shouldSkipClassForTracerGroup(getLog(), targetClass, getTracerGroup()) && (getTracerGroup() == null || getTracerGroup().getClassMatcher().IClassMatcher_matches(targetClass));
  }

}
