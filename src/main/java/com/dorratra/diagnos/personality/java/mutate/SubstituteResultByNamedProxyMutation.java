/*
 * Replaces one method's result through a named proxy entry point on the transformation's
 * instrumentation class. It passes along the substituter name and a flag telling whether the
 * method can provide a sample object.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public class SubstituteResultByNamedProxyMutation extends AJavaMethodMutation {
	/**
	 * Not final, unlike the other mutation fields, but set only in the constructor.
	 */
	private SubstituteResultByNamedProxyTransformation transform;
	
	public SubstituteResultByNamedProxyMutation(DGCompilerSettings settings,
			IClassMutator mutator, 
			SubstituteResultByNamedProxyTransformation transform,
			IModeledMethod targetMethod) {
		super(settings,mutator, targetMethod);
		this.transform=transform;
	}

	@Override
	protected void doMutate(DGMethod target)
			throws DGClassModificationException, IOException {
		getDGMethod().getDGClass();

        // True only for a non-static method that is neither a class nor an instance constructor. A
        // static method or a constructor gives false.
        boolean canProvideSampleObject=!target.isClassConstructor()
            && !target.isInstanceConstructor()
            && !target.isStatic();

        // The entry point name and descriptor are fixed here: two Object arguments and a String,
        // returning an Object.
        target.substituteResultByNamedProxy(
        		transform.getInstrumentationClass(),
        		"ProbeBuilderEntryPoint_substituteResult",
        		"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
            	transform.getSubstituterName(),
            	canProvideSampleObject
        );
	}

}
