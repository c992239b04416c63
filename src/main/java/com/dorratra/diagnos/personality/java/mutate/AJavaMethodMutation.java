/*
 * Base for mutations that act on one method. The constructor records the method's class as the
 * target and keeps the method as a DGMethod. mutate checks the class and then passes the kept
 * method to the subclass's doMutate.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.common.mutate.AMutation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public abstract class AJavaMethodMutation extends AMutation {
	private final DGMethod fMethod;

	protected AJavaMethodMutation(DGCompilerSettings settings,IClassMutator mutator,IModeledMethod targetMethod) {
		// The target class is taken from the method, so getTargetClass in mutate is this method's
		// class.
		super(settings,mutator,targetMethod.getModeledClass());
		Assertion.wilyAssert(targetMethod instanceof DGMethod);
		fMethod=(DGMethod)targetMethod;
	}

	public DGMethod getDGMethod() {
		return fMethod;
	}

	/**
	 * Final, so the checks always run before a subclass's doMutate.
	 */
	public final void mutate() throws DGClassModificationException,IOException{
		Assertion.wilyAssert(getTargetClass() instanceof DGClass);
		// As with class mutations, the mutator must be the very object that is the target class.
		Assertion.wilyAssert(getClassMutator()==getTargetClass());
		doMutate(getDGMethod());
	}

	protected abstract void doMutate(DGMethod target) throws DGClassModificationException,IOException;
}
