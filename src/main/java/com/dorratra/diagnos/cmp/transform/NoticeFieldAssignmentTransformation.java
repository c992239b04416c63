/*
 * Per-method transformation that asks the mutator for a field-assignment notice in every method
 * with bytecode. Only classes that pass two tracer-group skip checks and a scope class matcher are
 * processed. It keeps the instrumentation class, the event-noticing class and both tracer groups,
 * both for the mutator, which receives this object, and for the builder. A null scope tracer group
 * widens the scope to all classes through an all-class matcher.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeFieldAssignmentTransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class NoticeFieldAssignmentTransformation
    extends AEveryMethodTransformation
{
    private final IClassName fInstrumentationClassName;
    private final TracerGroup fTracerGroup;
    private final IClassName fEventNoticingClass;
    /**
     * Limits which classes are processed; when null, getScopeClassMatcher falls back to matching
     * every class.
     */
    private final TracerGroup fScopeTracerGroup;

    public NoticeFieldAssignmentTransformation( ICompilerLog log,
                                             IClassName instrumentationClassName,
                                             TracerGroup tracerGroup,
                                             IClassName eventNoticingClass,
                                             TracerGroup scopeTracerGroup )
    {
        super( log );
        fInstrumentationClassName = instrumentationClassName;
        fTracerGroup = tracerGroup;
        fEventNoticingClass = eventNoticingClass;
        fScopeTracerGroup = scopeTracerGroup;
    }

    public IClassName getInstrumentationClassName()
    {
        return fInstrumentationClassName;
    }

    public TracerGroup getTracerGroup()
    {
        return fTracerGroup;
    }

    public IClassName getEventNoticingClass()
    {
        return fEventNoticingClass;
    }

    public TracerGroup getScopeTracerGroup()
    {
        return fScopeTracerGroup;
    }

    /**
     * A new all-class matcher is built on each call when there is no scope group, rather than
     * cached; doShouldProcessClass calls this once per class.
     */
    public IClassMatcher getScopeClassMatcher()
    {
        if (getScopeTracerGroup() == null)
            return new DGAllClassMatcher();
        else
            return getScopeTracerGroup().getClassMatcher();
    }

    protected boolean doShouldProcessClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        // All three conditions must hold, checked in order: not skipped for the tracer group, not
        // skipped for the scope group, and accepted by the scope matcher. The scope group reaches
        // the skip check even when null, since only the matcher has a null fallback.
        return !ClassSettingsApplier.shouldSkipClassForTracerGroup( getLog(), targetClass, getTracerGroup() )
               && !ClassSettingsApplier.shouldSkipClassForTracerGroup( getLog(), targetClass, getScopeTracerGroup() )
               && getScopeClassMatcher().IClassMatcher_matches( targetClass );
    }

    protected boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        // No finer method filter applies: every method with bytecode in an accepted class gets a
        // mutation.
        return targetMethod.hasBytecode();
    }

    protected IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        return mutator.newNoticeFieldAssignmentMethodMutation( settings, targetMethod, this );
    }

    public ITransformationBuilder generateTransformationBuilder( CompilerSettingsBuilder builder )
    {
        // Each tracer group, including a null scope group, is converted through the settings
        // builder. The instrumentation class name is not passed to the builder.
        return new NoticeFieldAssignmentTransformationBuilder( builder.getTracerGroupBuilder(getTracerGroup()), getEventNoticingClass(), builder.getTracerGroupBuilder(getScopeTracerGroup()) );
    }
}
