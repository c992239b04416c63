/*
 * Declares the method-level operations of a mutator: an instrumentation check that throws
 * DGAlreadyInstrumentedException, and marking and preflight steps that may fail with
 * DGClassModificationException or IOException. It also declares factories that each combine a
 * settings object, a modeled method and one transformation into an IMutation. The aggregate tracer
 * factories take a tracer and a class name instead of settings and a transformation, with separate
 * forms for plain methods and for constructors.
 */
package com.dorratra.diagnos.cmp.mutate;

import com.dorratra.diagnos.cmp.classfile.DGAlreadyInstrumentedException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

/**
 * Interface to an object able to mutate method code.
 */

public interface IMethodMutator {
	/**
	 * An already instrumented method is reported by throwing, so callers must catch the exception
	 * rather than test a result.
	 */
	public abstract void throwIfAlreadyInstrumented(IModeledMethod aMethod)
		throws DGAlreadyInstrumentedException;

	/**
	 * Both markInstrumented and preflight take the compiler settings and may fail with I/O or
	 * modification errors. The interface itself enforces no call order between them.
	 */
	public abstract void markInstrumented(DGCompilerSettings	   aSettings, IModeledMethod aMethod)
		throws DGClassModificationException, IOException;

	public abstract void preflight(DGCompilerSettings			   aSettings, IModeledMethod aMethod)
		throws DGClassModificationException, IOException;

	/**
	 * Each new...Mutation factory only builds an IMutation object; no method declared here applies
	 * it.
	 */
	public abstract IMutation newNoticeConstructorCompletionMethodMutation(DGCompilerSettings aSettings,
																		   IModeledMethod aMethod,
																		   NoticeConstructorCompletionTransformation aTransformation);

	public abstract IMutation newNoticeFieldAssignmentMethodMutation(DGCompilerSettings aSettings,
																	 IModeledMethod aMethod,
																	 NoticeFieldAssignmentTransformation aTransformation);

	public abstract IMutation newNoticeObjectCreationMethodMutation(DGCompilerSettings aSettings,
																	IModeledMethod aMethod,
																	NoticeObjectCreationTransformation aTransformation);

	public abstract IMutation newSubstituteClassMethodMutation(DGCompilerSettings   aSettings, 
															   IModeledMethod aMethod,
															   SubstituteClassTransformation aTransformation);

	/**
	 * The two result substitutions differ only by transformation type: one takes
	 * SubstituteObjRefResultTransformation and the other a named-proxy transformation.
	 */
	public abstract IMutation newSubstituteObjRefResultMethodMutation(DGCompilerSettings aSettings, 
																	  IModeledMethod aMethod, 
																	  SubstituteObjRefResultTransformation aTransformation);

	public abstract IMutation newSubstituteResultByNamedProxyMethodMutation(DGCompilerSettings aSettings, 
																			IModeledMethod aMethod,
																			SubstituteResultByNamedProxyTransformation aTransformation);

	/**
	 * Throwing and catching use separate transformation types, so each needs its own factory
	 * implementation.
	 */
	public abstract IMutation newThrowExceptionMethodMutation(DGCompilerSettings aSettings, 
															  IModeledMethod aMethod,
															  ThrowExceptionTransformation aTransformation);

	public abstract IMutation newCatchExceptionMethodMutation(DGCompilerSettings aSettings, 
															  IModeledMethod aMethod,
															  CatchExceptionTransformation aTransformation);

	public abstract IMutation newAgentInitializationMethodMutation(DGCompilerSettings aSettings,
																   IModeledMethod aMethod,
																   AgentInitializationTransformation aTransformation);

	/**
	 * The aggregate tracer factories come in pairs, a method form and a constructor form, with the
	 * same parameter list within each pair.
	 */
	public abstract IMutation newAggregateMethodTracerMutation(IModeledMethod aMethod,
															   DGAggregateMethodTracer aTracer,
															   IClassName aClassNameUsedToInitialize);

	public abstract IMutation newAggregateConstructorMethodTracerMutation(IModeledMethod aMethod,
																		  DGAggregateMethodTracer aTracer,
																		  IClassName aClassNameUsedToInitialize);

	/**
	 * The all-parameter variants take DGAggregateAllParameterMethodTracer in place of
	 * DGAggregateMethodTracer and otherwise mirror the two factories above.
	 */
	public abstract IMutation newAggregateAllParameterMethodTracerMutation(IModeledMethod aMethod,
																		   DGAggregateAllParameterMethodTracer aTracer,
																		   IClassName aClassNameUsedToInitialize);

	public abstract IMutation newAggregateAllParameterConstructorMethodTracerMutation(IModeledMethod aMethod,
																					  DGAggregateAllParameterMethodTracer aTracer,
																					  IClassName aClassNameUsedToInitialize);
}
