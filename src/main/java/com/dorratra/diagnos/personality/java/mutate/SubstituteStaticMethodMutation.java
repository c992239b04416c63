/*
 * Class-level mutation that swaps the transformation's source static method for its replacement
 * method by calling DGClass.substituteStaticMethod.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

public final class SubstituteStaticMethodMutation extends AJavaClassMutation {
	private final SubstituteStaticMethodTransformation fTransform;
	public SubstituteStaticMethodMutation(DGCompilerSettings settings,IClassMutator mutator,SubstituteStaticMethodTransformation transform,IModeledClass targetClass) {
		super(settings,mutator,targetClass);
		fTransform=transform;
	}
	
	protected void doMutate(DGClass target) throws DGClassModificationException,IOException{
		// Both methods are read from the transformation when mutate runs. No pool lookup or
		// logging happens here.
		target.substituteStaticMethod(fTransform.getSourceMethod(),fTransform.getReplacementMethod());
	}

}
