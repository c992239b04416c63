/*
 * Per-method transformation that asks the mutator for a constructor-completion notice in each
 * instance constructor that has bytecode, within classes allowed by an optional tracer group. The
 * notification method and the tracer group are kept for the mutator, which receives this object.
 * They are also kept for the builder, which turns them back into settings form. With a null tracer
 * group, as the two-argument constructor sets, the class filter reduces to the skip check alone.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.apply.ClassSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.InstanceConstructorMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeConstructorCompletionTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class NoticeConstructorCompletionTransformation
    extends AEveryMethodTransformation
{
    /**
     * May be null. In that case doShouldProcessClass drops its class-matcher condition.
     */
    private final TracerGroup fTracerGroup;
    private final FullyQualifiedMethodName fNotificationMethod;
    /**
     * Created per instance in the constructor to pick out instance constructors; callers cannot
     * supply a different matcher.
     */
    private final IMethodMatcher fMethodMatcher;

    public NoticeConstructorCompletionTransformation( ICompilerLog log, FullyQualifiedMethodName notificationMethod )
    {
        // Delegates with a null tracer group, which removes the class-matcher condition from
        // doShouldProcessClass.
        this( log, null, notificationMethod );
    }

    public NoticeConstructorCompletionTransformation( ICompilerLog log, TracerGroup tracerGroup, FullyQualifiedMethodName notificationMethod )
    {
        super( log );
        fTracerGroup = tracerGroup;
        fNotificationMethod = notificationMethod;
        fMethodMatcher = new InstanceConstructorMethodMatcher();
    }

    public TracerGroup getTracerGroup()
    {
        return fTracerGroup;
    }

    public FullyQualifiedMethodName getNotificationMethod()
    {
        return fNotificationMethod;
    }

    protected boolean doShouldProcessClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        // A class passes only when the applier does not skip it for the tracer group and, if a
        // group is present, that group's class matcher accepts it. The null test short-circuits,
        // so the matcher is never read from a null group.
        return !ClassSettingsApplier.shouldSkipClassForTracerGroup( getLog(), targetClass, getTracerGroup() )
               && ( getTracerGroup() == null || getTracerGroup().getClassMatcher().IClassMatcher_matches( targetClass ) );
    }

    protected boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        // The matcher is tested first, and a constructor it accepts is still excluded when it has
        // no bytecode.
        return fMethodMatcher.IMethodMatcher_matches( targetMethod )
               && targetMethod.hasBytecode();
    }

    protected IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        return mutator.newNoticeConstructorCompletionMethodMutation( settings, targetMethod, this );
    }

    public ITransformationBuilder generateTransformationBuilder( CompilerSettingsBuilder builder )
    {
        // The tracer group is converted to a group builder through the settings builder, even when
        // null, and is paired with the notification method.
        return new NoticeConstructorCompletionTransformationBuilder( builder.getTracerGroupBuilder(getTracerGroup()), getNotificationMethod() );
    }
}
