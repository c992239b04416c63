/*
 * Aggregate tracer used when at least one combined tracer needs parameter access; only the choice
 * of mutation differs from DGAggregateMethodTracer.
 */
package com.dorratra.diagnos.cmp.tracer;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledMethod;

public class DGAggregateAllParameterMethodTracer extends DGAggregateMethodTracer
{   
    

    public IMutation newMutation(final IMethodMutator mutator,
                                 final IModeledMethod method)
        throws DGClassModificationException
    {
        // Instance constructors and other methods get separate all-parameter mutations, and both
        // are given this aggregate and the inherited loading class.
        if (method.isInstanceConstructor())
            return mutator.newAggregateAllParameterConstructorMethodTracerMutation(method,
                                                        this, getTracerLoadingClass());
        else
            return mutator.newAggregateAllParameterMethodTracerMutation(method,
                                                        this, getTracerLoadingClass());
    }
}
