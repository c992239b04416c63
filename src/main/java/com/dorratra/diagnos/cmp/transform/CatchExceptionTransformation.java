/*
 * Per-method transformation that accepts every class and requests a catch-exception mutation from
 * the method mutator for each method that has bytecode. It passes itself so the mutator can read
 * the instrumentation class name.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class CatchExceptionTransformation
    extends AEveryMethodTransformation
{
    /**
     * Instrumentation class name fixed at construction and exposed to the mutator through the
     * getter.
     */
    private final IClassName fInstrumentationClassName;

    public CatchExceptionTransformation( ICompilerLog log, IClassName instrumentationClassName )
    {
        super( log );
        fInstrumentationClassName = instrumentationClassName;
    }

    public IClassName getInstrumentationClassName()
    {
        return fInstrumentationClassName;
    }

    protected boolean doShouldProcessClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        // There is no class filter here, so every class reaches the per-method check.
        return true;
    }

    protected boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        // Having bytecode is the only requirement, so every such method is mutated, not just entry
        // points as in the agent-initialization transformation.
        return targetMethod.hasBytecode();
    }

    protected IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        return mutator.newCatchExceptionMethodMutation( settings, targetMethod, this );
    }

    public ITransformationBuilder generateTransformationBuilder( CompilerSettingsBuilder builder )
    {
        // The builder takes no arguments, so the instrumentation class name is not carried into
        // it.
        return new CatchExceptionTransformationBuilder();
    }
}
