/*
 * Base for transformations that act only on the class as a whole: method mutation is switched off,
 * and subclasses supply the class gate, the class predicate and the class mutation generator.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

public abstract class AClassTransformation
    extends AClassAndEveryMethodTransformation
{
    protected AClassTransformation( ICompilerLog log )
    {
        super( log );
    }

    /**
     * Returning false keeps the template's loop from asking for any method mutation, so the stub
     * below is not reached unless a subclass overrides this.
     */
    protected boolean doShouldMutateMethod( DGCompilerSettings settings, IModeledMethod targetMethod )
    {
        return false;
    }

    protected IMutation doGenerateMethodMutation( DGCompilerSettings settings, IMethodMutator mutator, IModeledMethod targetMethod )
    {
        Assertion.unimplemented();
        return null;
    }

    /**
     * @see ITransformation#isClassStructureAltering
     */
    public boolean isClassStructureAltering()
    {
        // Reported as not altering class structure unless a subclass overrides it.
        return false;
    }
}
