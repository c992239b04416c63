/*
 * Applies object-reference result substitution to one method, giving DGMethod the string form of
 * the transformation's substitution method. No pool lookup or logging is done here.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class SubstituteObjRefResultMutation extends AJavaMethodMutation {
    private final SubstituteObjRefResultTransformation fTransform;

    public SubstituteObjRefResultMutation(DGCompilerSettings settings,IClassMutator mutator,SubstituteObjRefResultTransformation transform,IModeledMethod targetMethod) {
        super(settings,mutator,targetMethod);
        fTransform=transform;
    }
    
    protected void doMutate(DGMethod target) throws DGClassModificationException,IOException{
        // Only toString of the substitution method is passed, so that string form must be what
        // substituteObjrefResult expects.
        target.substituteObjrefResult(fTransform.getSubstitutionMethod().toString());
    }

}
