/*
 * Within one method, replaces allocations of the transformation's source class with its
 * replacement class. It finds the source class in the method's class constant pool, makes sure the
 * replacement has an entry there, and passes both pool indices to substituteClassAllocation.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public final class SubstituteClassMethodMutation extends AJavaMethodMutation {
	private final SubstituteClassTransformation fTransform;
	public SubstituteClassMethodMutation(DGCompilerSettings settings,IClassMutator mutator,SubstituteClassTransformation transform,IModeledMethod targetMethod) {
		super(settings,mutator,targetMethod);
		fTransform=transform;
	}
	
	protected void doMutate(DGMethod targetMethod) throws DGClassModificationException,IOException{
		DGClass targetClass=targetMethod.getDGClass();
		String className=fTransform.getSourceClass().getPackageAndNameString();
		String subclassName=fTransform.getReplacementClass().getPackageAndNameString();
		DGConstantPool cp=targetClass.getConstantPool();
		int cpiClass=cp.findClassReference(className);
		// A result of 0 counts as not found, so the source class must already be referenced by
		// this class.
		Assertion.wilyAssert(cpiClass!=0);
		// The class being changed may not itself be the source class.
		Assertion.wilyAssert(!className.equals(targetClass.getClassName().getPackageAndNameString()));
		int cpiSubstituteClass=cp.addClassReferenceIfNecessary(subclassName);
		// Example: source a/B found at index 12 and replacement a/C at index 40 give
		// substituteClassAllocation(12, 40).
		targetMethod.substituteClassAllocation(cpiClass,cpiSubstituteClass);
		
	}

}
