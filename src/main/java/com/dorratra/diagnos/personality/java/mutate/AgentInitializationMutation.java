/*
 * Inserts an application-initializer call into one method through DGRuntimeInitCode, naming the
 * transformation's instrumentation class, and then logs the startup-call insertion through the
 * class's own log.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGRuntimeInitCode;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class AgentInitializationMutation extends AJavaMethodMutation {
	private final AgentInitializationTransformation fTransform;
	public AgentInitializationMutation(DGCompilerSettings settings,IClassMutator mutator,AgentInitializationTransformation transform,IModeledMethod targetMethod) {
		super(settings,mutator,targetMethod);
		fTransform=transform;
	}
	
	/**
	 * Read through the transformation on each call, so the insertion and the log entry both use
	 * whatever it returns at that time.
	 */
	private IClassName getInstrumentationClassName(){
		return fTransform.getInstrumentationClassName();
	}

	
	protected void doMutate(DGMethod targetMethod) throws DGClassModificationException,IOException{
		DGClass targetClass=targetMethod.getDGClass();
		// A fresh DGRuntimeInitCode is made for each mutation. It receives the class, the method
		// and that class's constant pool, along with the instrumentation class name.
		DGRuntimeInitCode initCode=new DGRuntimeInitCode();
		initCode.insertApplicationInitializer(targetClass, targetMethod, targetClass.getConstantPool(), getInstrumentationClassName().getPackageAndNameString());
		// Written only after the insertion returns, so a throwing insertion leaves no log entry.
		// The 0 is passed as a fixed value.
		targetClass.getLog().ICompilerLog_logStartupCallInsertion(targetMethod, 0, getInstrumentationClassName());

	}

}
