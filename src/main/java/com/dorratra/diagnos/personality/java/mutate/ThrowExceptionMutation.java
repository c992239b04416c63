/*
 * Exception mutation that uses entry point index 0 and takes its instrumentation class from a
 * ThrowExceptionTransformation; the code changes happen in AExceptionMutation.doMutate.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class ThrowExceptionMutation extends AExceptionMutation {
	private final ThrowExceptionTransformation fTransform;
	public ThrowExceptionMutation(DGCompilerSettings settings,IClassMutator mutator,ThrowExceptionTransformation transform,IModeledMethod targetMethod) {
		// Index 0 selects the first entry of ins_methodNames and ins_methodSignatures.
		super(settings,mutator,targetMethod,0);
		fTransform=transform;
	}
	
	protected IClassName getInstrumentationClassName(){
		return fTransform.getInstrumentationClassName();
	}
	

}
