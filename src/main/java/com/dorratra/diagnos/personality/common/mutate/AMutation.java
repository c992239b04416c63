/*
 * Base for mutations of one class: it keeps the mutator and target class given at construction and
 * hands them to subclasses, which supply mutate.
 */
package com.dorratra.diagnos.personality.common.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.util.classfile.IModeledClass;

/**
 * A mutation of one class, made through that class's mutator.
 */
public abstract class AMutation implements IMutation {
	/**
	 * Both fields are final, so a mutation stays bound to one mutator and one class.
	 */
	private final IClassMutator fClassMutator;
	private final IModeledClass fTargetClass;

	protected AMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass) {
		fClassMutator = mutator;
		fTargetClass = targetClass;
	}

	public IClassMutator getClassMutator() {
		return fClassMutator;
	}

	public IModeledClass getTargetClass() {
		return fTargetClass;
	}
}
