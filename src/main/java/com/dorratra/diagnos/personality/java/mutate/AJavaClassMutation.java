/*
 * Base for mutations that act on a whole Java class. mutate checks the target and then hands it to
 * the subclass's doMutate as a DGClass.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.common.mutate.AMutation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public abstract class AJavaClassMutation extends AMutation {

	protected AJavaClassMutation(DGCompilerSettings settings,IClassMutator mutator,IModeledClass targetClass) {
		super(settings,mutator,targetClass);
	}
	
	/**
	 * Final, so subclasses cannot skip these checks; they only fill in doMutate.
	 */
	public final void mutate() throws DGClassModificationException,IOException{
		Assertion.wilyAssert(getTargetClass() instanceof DGClass);
		// Both checks come before the cast. The target must be a DGClass, and the mutator given to
		// the constructor must be that same object.
		Assertion.wilyAssert(getClassMutator()==getTargetClass());
		DGClass javaClass=(DGClass)getTargetClass();
		doMutate(javaClass);
	}
	
	protected abstract void doMutate(DGClass target) throws DGClassModificationException,IOException;

}
