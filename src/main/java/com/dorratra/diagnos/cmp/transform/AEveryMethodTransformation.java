/*
 * Base for transformations that work only method by method: the class mutation hook is switched
 * off, and subclasses supply the class gate, the per-method predicate and the method mutation
 * generator.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

public abstract class AEveryMethodTransformation
    extends AClassAndEveryMethodTransformation
{
    protected AEveryMethodTransformation( ICompilerLog log )
    {
        super( log );
    }

    /**
     * With this false the template never asks for a class mutation, so the stub below is not
     * reached unless a subclass overrides it.
     */
    protected boolean doShouldMutateClass( DGCompilerSettings settings, IModeledClass targetClass )
    {
        return false;
    }

    protected IMutation doGenerateClassMutation( DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass )
    {
        Assertion.unimplemented();
        return null;
    }

    /**
     * @see ITransformation#isClassStructureAltering
     */
    public boolean isClassStructureAltering()
    {
        return false;
    }
}
