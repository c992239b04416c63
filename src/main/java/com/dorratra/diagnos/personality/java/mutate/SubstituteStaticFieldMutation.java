/*
 * Class-level mutation that swaps the transformation's source static field for its replacement
 * field by calling DGClass.substituteStaticField.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

public final class SubstituteStaticFieldMutation extends AJavaClassMutation {
	private final SubstituteStaticFieldTransformation fTransform;
	public SubstituteStaticFieldMutation(DGCompilerSettings settings,IClassMutator mutator,SubstituteStaticFieldTransformation transform,IModeledClass targetClass) {
		super(settings,mutator,targetClass);
		fTransform=transform;
	}
	
	protected void doMutate(DGClass target) throws DGClassModificationException,IOException{
		// Both fields are read from the transformation when mutate runs. Unlike the class
		// substitutions, no pool checks are made here.
		target.substituteStaticField(fTransform.getSourceField(),fTransform.getReplacementField());
	}

}
