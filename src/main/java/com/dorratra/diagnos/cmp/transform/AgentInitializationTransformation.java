/*
 * Per-method transformation that accepts every class and asks the method mutator for an
 * agent-initialization mutation on each entry-point method that has bytecode. The mutator receives
 * this object, which exposes the instrumentation class name given at construction.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public final class AgentInitializationTransformation
    extends AEveryMethodTransformation
{
    /**
     * Set once in the constructor and read back through getInstrumentationClassName; the mutator
     * gets this transformation, not the name itself.
     */
    private final IClassName fInstrumentationClassName;

    public AgentInitializationTransformation( ICompilerLog log, IClassName instrumentationClassName )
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
        // Accepting every class leaves all filtering to the per-method test below.
        return true;
    }

    protected boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        // Both conditions must hold, so an entry point without bytecode gets no mutation, and
        // neither does a method with bytecode that is not an entry point.
        return targetMethod.isEntryPoint()
               && targetMethod.hasBytecode();
    }

    protected IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        return mutator.newAgentInitializationMethodMutation( settings, targetMethod, this );
    }

    public ITransformationBuilder generateTransformationBuilder( CompilerSettingsBuilder builder )
    {
        // The builder is created from nothing, so neither the settings builder nor the
        // instrumentation class name is passed into it.
        return new AgentInitializationTransformationBuilder();
    }
}
