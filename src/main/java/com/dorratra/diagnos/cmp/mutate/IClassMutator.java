/*
 * Extends the method-level mutator with class-level counterparts: a check for earlier
 * instrumentation, a step that marks a class instrumented, and a preflight step. It adds factories
 * that turn superclass, static field and static method substitution transformations into IMutation
 * objects. Because it extends IMethodMutator, one implementation covers both class-level and
 * method-level work.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;
import java.io.PrintStream;

public interface IClassMutator extends IMethodMutator {
	/**
	 * An already instrumented class is reported by throwing rather than by returning a flag.
	 */
	public abstract void throwIfAlreadyInstrumented(IModeledClass aClass)
		throws DGAlreadyInstrumentedException;

	public abstract void markInstrumented(DGCompilerSettings aSettings, IModeledClass aClass)
		throws DGClassModificationException, IOException;

	public abstract void preflight(DGCompilerSettings aSettings, IModeledClass aClass)
		throws DGClassModificationException, IOException;

	/**
	 * Superclass substitution takes SubstituteClassTransformation, the same type that the
	 * method-level newSubstituteClassMethodMutation takes.
	 */
	public abstract IMutation newSubstituteSuperclassClassMutation(DGCompilerSettings aSettings,
																   IModeledClass aClass,
																   SubstituteClassTransformation aTransformation);

	public abstract IMutation newSubstituteStaticFieldClassMutation(DGCompilerSettings aSettings,
																	IModeledClass aClass,
																	SubstituteStaticFieldTransformation aTransformation);

	public abstract IMutation newSubstituteStaticMethodClassMutation(DGCompilerSettings aSettings,
																	 IModeledClass aClass,
																	 SubstituteStaticMethodTransformation aTransformation);

	public abstract void disassemble(PrintStream out);
}
