/*
 * Changes a class's superclass from the transformation's source class to its replacement. It
 * checks that the source is in the class's constant pool and makes sure the replacement has an
 * entry. Only when the current superclass name equals the source name does it point the superclass
 * at the replacement's entry and log the inheritance change.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public final class SubstituteSuperclassClassMutation extends AJavaClassMutation {
	private final SubstituteClassTransformation fTransform;
	public SubstituteSuperclassClassMutation(DGCompilerSettings settings,IClassMutator mutator,SubstituteClassTransformation transform,IModeledClass targetClass) {
		super(settings,mutator,targetClass);
		fTransform=transform;
	}
	
	protected void doMutate(DGClass targetClass) throws DGClassModificationException,IOException{
		String className=fTransform.getSourceClass().getPackageAndNameString();
		String subclassName=fTransform.getReplacementClass().getPackageAndNameString();
		DGConstantPool cp=targetClass.getConstantPool();
		int cpiClass=cp.findClassReference(className);
		// 0 counts as not found, so the source must already be referenced by this class.
		Assertion.wilyAssert(cpiClass!=0);
		Assertion.wilyAssert(!className.equals(targetClass.getClassName().getPackageAndNameString()));
		// This runs before the superclass test, so the replacement may be added to the pool even
		// when the superclass stays the same.
		int cpiSubstituteClass=cp.addClassReferenceIfNecessary(subclassName);
		try {
			// Example: for class X extending a/B with source a/B, the superclass is set and
			// logged. If X extends a/D instead, only the pool entry changes.
			if(className.equals(targetClass.getSuperClassQualifiedNameString()))
			{
				targetClass.setSuperClassCPI(cpiSubstituteClass);
				targetClass.getLog().ICompilerLog_logInheritanceChange(fTransform.getSourceClass(),fTransform.getReplacementClass());
			}
		} catch (ClassFileException cfe){
			throw new DGClassModificationException();
		}
	}

}
