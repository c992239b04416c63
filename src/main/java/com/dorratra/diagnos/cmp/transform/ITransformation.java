package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A transformation decides, per class or per method, which mutations to produce through the
 * supplied mutator.
 */
public interface ITransformation
{
    /**
     * Shared empty array. It has no elements, so every caller can reuse it.
     */
    public static final ITransformation[] kZeroLengthArray = new ITransformation[0];

    /**
     * Returns true if this transformation will alter the class structure or inheritance
     * of the target class.
     */
    public boolean isClassStructureAltering();

    /**
     * Returns an array of mutations to be executed on a class.
     */
    public IMutation[] generateMutations( DGCompilerSettings settings, IModeledClass targetClass, IClassMutator mutator );

    /**
     * Returns an array of mutations to be executed on a method body.
     */
    public IMutation[] generateMutations( DGCompilerSettings settings, IModeledMethod targetMethod, IMethodMutator mutator );

    /**
     * Generates a transform builder for this transformation.
     */
    public ITransformationBuilder generateTransformationBuilder( CompilerSettingsBuilder builder );
}
