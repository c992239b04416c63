/*
 * Exception mutation that uses entry point index 1 and takes its instrumentation class from a
 * CatchExceptionTransformation; all the code changes happen in AExceptionMutation.doMutate.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class CatchExceptionMutation extends AExceptionMutation {
	private final CatchExceptionTransformation fTransform;
	public CatchExceptionMutation(DGCompilerSettings settings,IClassMutator mutator,CatchExceptionTransformation transform,IModeledMethod targetMethod) {
		// Index 1 selects the second entry of ins_methodNames and ins_methodSignatures.
		super(settings,mutator,targetMethod,1);
		fTransform=transform;
	}
	
	protected IClassName getInstrumentationClassName(){
		return fTransform.getInstrumentationClassName();
	}

}
