/*
 * Base for mutations that hook a method up to an instrumentation entry point chosen by index.
 * doMutate reads the name and signature at that index, gets a method reference to it in the target
 * class's constant pool, and passes that reference, the target class name and the index to the
 * method's addInstrumentation. Subclasses supply only the index and the class that holds the entry
 * point.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGInstrumentConstants;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public abstract class AExceptionMutation extends AJavaMethodMutation {
	/**
	 * Index used in both ins_methodNames and ins_methodSignatures, so the two arrays must line up
	 * at it; the subclasses shown pass 0 or 1.
	 */
	private final int fPoint;
	public AExceptionMutation(DGCompilerSettings settings,IClassMutator mutator,IModeledMethod targetMethod,int whichPoint) {
		super(settings,mutator,targetMethod);
		fPoint=whichPoint;
	}
	
	/**
	 * Owner of the entry point; its name is read in doMutate, so a null here fails there.
	 */
	protected abstract IClassName getInstrumentationClassName();

	
	protected void doMutate(DGMethod targetMethod) throws DGClassModificationException,IOException{
		DGClass targetClass=targetMethod.getDGClass();
		DGConstantPool cp=targetClass.getConstantPool();
		// The reference is made in the target class's own pool, so the returned index only has
		// meaning within that class.
		int cpiInsMethRef=cp.addMethodReferenceIfNecessary(getInstrumentationClassName().getPackageAndNameString(),DGInstrumentConstants.ins_methodNames[fPoint],DGInstrumentConstants.ins_methodSignatures[fPoint]);
		targetMethod.addInstrumentation(targetClass.getClassName().getPackageAndNameString(),cpiInsMethRef,fPoint);
	}

}
