/*
 * Exposes the agent's dynamic instrumentation to remote callers: adding, labelling, exporting and
 * removing tracer instrumentation, toggling tracer groups, and browsing loaded code. Most
 * operations pass a small anonymous work object to checkAndExecute or a variant, which checks JVM
 * support, enablement, label, tracer type and the transformer's busy flag, and resolves class and
 * method patterns before running it. Callback overloads wrap the synchronous methods in
 * ExecuteWithCallback, which delivers results through a listener bound to the caller's
 * notification. Permanent changes are then written to one pbd file per affected label, and
 * temporary additions return a Callback whose closing schedules their rollback.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IGroupInstrumentationService;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.AbstractInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.AbstractInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.ClassMethodPair;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.SimpleClassMethodPair;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.SimpleBaseDINotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.task.IExecutableItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Remote agent bean that provides dynamic instrumentation and access to the 
 * loaded classes of the agent.
 */
public class AgentDynamicInstrumentationBean extends AAgentRemoteBean implements IAgentDynamicInstrumentationServiceWithCallbacks {


	/**
	 * Prepended to the derived child resource name when the call-site addInstrumentation runs with
	 * status 1, which only its temporary variant passes; for example "Orders called {method} in
	 * {classname} (DI)" becomes "Temporary Instrumentation|Orders called {method} in {classname}
	 * (DI)".
	 */
	private static final String kTemporaryInstrumentationPrefix = "Temporary Instrumentation|";
	private static final String TRACER_TYPE_PARAMETER_IS_NOT_VALID = "Tracer Type parameter is not valid";
	/**
	 * The four suffixes below are chosen by getFormatter so that a child resource name ends up
	 * with whichever of the {method} and {classname} placeholders the parent resource name lacks;
	 * this one, carrying both, is used when the parent has neither.
	 */
	private static final String ADDED_BY_DI = " called {method} in {classname} (DI)";
	private static final String METHOD_CALLED_ADDED_BY_DI = " called {method} (DI)";
	private static final String CALLED_IN_CLASSNAME_ADDED_BY_DI = " called in {classname} (DI)";
	private static final String CALLED_ADDED_BY_DI = " called (DI)";
	/**
	 * The only tracer type checkTracerType accepts besides null, the only entry
	 * getAvailableTracerTypes reports, and the type getDynamicChildType gives every call-site
	 * child whatever the parent's tracer type.
	 */
	private static final String DYNAMIC_BLAME_POINT_TRACER = "DynamicBlamePointTracer";
	private static final String CANNOT_ACCESS_CLASS_REPOSITORY  ="Cannot access class repository";
	private  static final String AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET= "Agent Instrumentation Transformer or its servicer are not set";
	private static final String INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid method name in dynamic intrumentation request: ";
	private static final String INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid class name in dynamic intrumentation request: ";
	private static final String AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE = "Agent dynamic instrumentation property is not set or is set to false";
	private static final String AGENT_IS_BUSY = "Agent is busy";
	private static final String NOT_IMPLEMENTED = "Not implemented";
	/**
	 * Verbose cause for code 112 when the static initializer could not load
	 * java.lang.instrument.Instrumentation; the enablement property is not consulted in that case.
	 */
	private static final String DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14 = "Agent is running in a Java environment that does not support DynamicInstrumentation";

  // internal name of this module.
  private static final Module kModule = new Module("DynamicInstrumentation");
  /**
   * Separate log module so the timing lines written by ExecuteWithCallback can be told apart from
   * the operational messages logged under kModule.
   */
  private static final Module kPerformanceModule = new Module("DynamicInstrumentation.Performance");

  // Enablement properties
  private static final String kRemoteAgentDynamicInstrumentationEnabledKey="introscope.agent.remoteagentdynamicinstrumentation.enabled";
  private static final String kRemoteAgentDynamicInstrumentationStrictMethodCallsKey="introscope.agent.remoteagentdynamicinstrumentation.strictMethodCalls";
  /**
   * Read on each call by isStrictMethod; when true, getActualClassWithMethod keeps the caller's
   * class pattern as given instead of asking the introspection service which class implements the
   * method.
   */
  private static final String kRemoteAgentDynamicInstrumentationStrictMethodKey="introscope.agent.remoteagentdynamicinstrumentation.strictMethod";
  /**
   * Returned to the base bean by getDefaultRemoteAgentDynamicIntrumentationEnabled as the default
   * for the enablement key.
   */
  private static final boolean kDefaultRemoteAgentDynamicInstrumentationEnabled=true;
  /**
   * Set once by the static initializer; checkAndExecute and checkClassNameAndExecute test it first
   * and answer code 112 when it is false.
   */
  private static final boolean fIsInstrumentationAvailable;
  /**
   * True whenever the system property is present, whatever its value, so even "false" turns timing
   * on; read once at class load. When false, every getPerformanceDescription overload returns null
   * and ExecuteWithCallback neither records a start time nor logs a duration.
   */
  private static final boolean fIsPerformanceDebugEnabled = System.getProperty("introscope.agent.remoteagentdynamicinstrumentation.performancedata.enabled") != null;
  
  /**
   * Dedicated heartbeat queue to run Temporary Instrumentation rollbacks.
   */
  private static volatile IntervalHeartbeat kTempInstrumentationHeartbeat;

  static {
    boolean value = false;
    try {
      // Class.forName either returns a Class or throws, so reaching the next line means the
      // instrumentation API is present; any Throwable, including linkage errors, leaves the flag
      // false.
      Class c = Class.forName("java.lang.instrument.Instrumentation");
      value = c != null;
    } catch (Throwable t) {
    	value=false;
    }
    fIsInstrumentationAvailable = value;
  }

  
  /**
   * Produce and returns an InstrumentationInfoResult.
   * @param verboseCause
   * @return
   */
  private InstrumentationInfoResult getScaffolding(String verboseCause) {
    // Status 0 with the given verbose text and no instrumentation infos; the two
    // getInstrumentationInfo overloads without class patterns answer with this directly, skipping
    // the availability, enablement and busy checks.
    InstrumentationInfoResult result = new InstrumentationInfoResult();
    result.setStatus(0);
    result.setVerboseCause(verboseCause);
    return result;
  }

  /**
   * Returns whether Instrumentation is supported by the running Java environment.
   * @return
   */
  private boolean isInstrumentationAvailable() {
    return fIsInstrumentationAvailable;
  }

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.beans.AAgentRemoteBean#getDefaultRemoteAgentDynamicIntrumentationEnabled()
	 */
	protected boolean getDefaultRemoteAgentDynamicIntrumentationEnabled() {
		return kDefaultRemoteAgentDynamicInstrumentationEnabled;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.beans.AAgentRemoteBean#getRemoteAgentIntrumentationEnabledKey()
	 */
	protected String getRemoteAgentDynamicIntrumentationEnabledKey() {
		return kRemoteAgentDynamicInstrumentationEnabledKey;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.beans.AAgentRemoteBean#getServiceClass()
	 */
	protected Class getServiceClass() {
		// Lazily caches the service interface in a static field; unsynchronized, so two threads
		// may both look it up, which only repeats the same Class.forName. classForName turns a
		// missing class into NoClassDefFoundError.
		return (agentDynamicInstrumentationServiceWithCallbacksClass == null) ? agentDynamicInstrumentationServiceWithCallbacksClass = classForName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks") : agentDynamicInstrumentationServiceWithCallbacksClass;
	}

	/**
	 * Returns the input as a DynamicDirectivesResult, converting it if needed.
	 * @param input
	 * @return
	 */
	private  DynamicDirectivesResult getDatabaseDirectivesResult(DynamicInstrumentationResult input) {
		// Null in gives null out. A result that already is the subtype is returned as the same
		// object; any other result, such as an error built by a guard, is copied through importAll
		// into a new instance, so guard errors reach exportInstrumentation callers as
		// DynamicDirectivesResult.
		if( input != null) {
			if((Object) input instanceof DynamicDirectivesResult) {
			return (DynamicDirectivesResult) (Object) input;
		} else {
			DynamicDirectivesResult result = new DynamicDirectivesResult();
			result.importAll(input);
			return result;
		}
		}
		return null;
	}

	/**
	 * Returns the input as an InstrumentationInfoResult, converting it if needed.
	 * @param input
	 * @return
	 */
	private  InstrumentationInfoResult getInstrumentationInfoResult(DynamicInstrumentationResult input) {
		// Same pattern for InstrumentationInfoResult: the add, remove, label and lookup methods
		// route the guard's return value through here, so a busy or disabled answer reaches
		// callers as an InstrumentationInfoResult carrying the guard's code and cause.
		if( input != null) {
			if(input instanceof InstrumentationInfoResult) {
			return (InstrumentationInfoResult) input;
			} else {
				InstrumentationInfoResult result = new InstrumentationInfoResult();
				result.importAll(input);
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the input as a GroupInstrumentationInfoResult, converting it if needed.
	 * @param input
	 * @return
	 */
	private  GroupInstrumentationInfoResult getGroupInstrumentationInfoResult(DynamicInstrumentationResult input) {
		// Used for group results; getGroups then reads the returned value, so a guard error
		// arrives there as a copied GroupInstrumentationInfoResult in error state and the static
		// merge is skipped.
		if( input != null) {
			if(input instanceof GroupInstrumentationInfoResult) {
				return (GroupInstrumentationInfoResult) input;
			} else {
				GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
				result.importAll(input);
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the input as a MethodCallsResult, converting it if needed.
	 * @param input
	 * @return
	 */
	private  MethodCallsResult getMethodCallsResult(DynamicInstrumentationResult input) {
		// Converts method-call listings; getMethodCalls(method, class) inspects isError on the
		// converted value before filtering the calls.
		if( input != null) {
			if(input instanceof MethodCallsResult) {
				return (MethodCallsResult) input;
			} else {
				MethodCallsResult result = new MethodCallsResult();
				result.importAll(input);
				return result;
			}
		}
		return null;
	}

	/**
	 * Synchronize permanent if necessary
	 * @param input
	 * @return
	 */
	private  InstrumentationInfoResult synchronizePermanentResult(InstrumentationInfoResult input) {
		// Results already in error pass through untouched. Otherwise the pbd files of every label
		// named in the result's infos are rewritten; an IOException replaces the whole result with
		// a new one of code 100 carrying the exception, so the caller loses the infos but learns
		// the write failed. input must not be null.
		InstrumentationInfoResult result = input;
		if(!input.isError()) {
		
			try {
				synchronizePermanent(input);
			} catch (IOException e) {
				result = new InstrumentationInfoResult(100);
				result.setException(e);
			}
		}
		return result;
	}

	/**
	 * Synchronize permanent if necessary
	 * @param input
	 * @return
	 */
	private  GroupInstrumentationInfoResult synchronizePermanentResult(GroupInstrumentationInfoResult input) {
		// Group counterpart of the method above, used by saveGroups and the setGroupEnabledStatus
		// variants; the same code 100 replacement applies when the rewrite throws an IOException.
		GroupInstrumentationInfoResult result = input;
		if(!input.isError()) {
		
			try {
				synchronizePermanent(input);
			} catch (IOException e) {
				result = new GroupInstrumentationInfoResult(100);
				result.setException(e);
			}
		}
		return result;
	}

	/**
	 * Unit of work run by checkAndExecute only after the availability, enablement and busy checks
	 * pass; its return value becomes the guard's return value unchanged.
	 */
	private interface ExecuteInstrumentation extends CommonExecute { 
		DynamicInstrumentationResult execute();
	}

	/**
	 * Variant for work that streams its output to a listener; the implementations here call
	 * executeWithCallbacks from execute and return null, so the guard returns null on success.
	 */
	private interface ExecuteInstrumentationWithCallback extends ExecuteInstrumentation {
		void executeWithCallbacks();
	}

	/**
	 * Empty common supertype of the work interfaces; it declares nothing.
	 */
	private interface CommonExecute { }

	/**
	 * Checks availability, enablement and busy status, then executes.
	 */
	private DynamicInstrumentationResult checkAndExecute(ExecuteInstrumentation execute) {
		// Rejects both an unknown (negative) transformer status and a busy one.
		return checkAndExecute(execute,false, false);
	}
	/**
	 * Checks run in a fixed order: JVM support, then the enablement property, both answering 112
	 * with different causes, then the busy flag, answering 115. isNotBusy raises this thread's
	 * depth counter even when it reports busy, so decreaseBusy sits in a finally that covers the
	 * busy answer, a normal run and an exception from execute alike.
	 */
	private DynamicInstrumentationResult checkAndExecute(ExecuteInstrumentation execute, boolean acceptUnknownStatus, boolean acceptBusyStatus) {
		if(isInstrumentationAvailable()) {
			if(isEnabled()) {
				boolean isNotBusy = isNotBusy(acceptUnknownStatus);
				// acceptBusyStatus overrides only the answer, not the counting: with it set, work
				// runs even while the transformer reports busy, as removeInstrumentation(label,
				// true) and the label-list removeInstrumentation rely on.
				isNotBusy = isNotBusy || acceptBusyStatus;
				try {
				if(isNotBusy) {
					return execute.execute();
				} else {
					return new DynamicInstrumentationResult(115).setVerboseCause(AGENT_IS_BUSY);
				}
				} finally {
					decreaseBusy();
				}
			} else {
					return new DynamicInstrumentationResult(112).setVerboseCause(AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE);
			}
		} else {
			return new DynamicInstrumentationResult(112).setVerboseCause(DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14);
		}
		
	}

	/**
	 * Checks the label, then availability, enablement and busy status, then executes.
	 */
	private DynamicInstrumentationResult checkLabelAndExecute(String label, ExecuteInstrumentation execute ) {
		return checkLabelAndExecute(label, execute, false);
	}
	private DynamicInstrumentationResult checkLabelAndExecute(String label, ExecuteInstrumentation execute, boolean acceptBusyStatus ) {
		// Label checks come before the guard, so a null or empty label answers 114 without
		// touching the busy counter or the transformer; a label made only of spaces passes.
		if( label == null) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is null");
			return result;
			}
			if( label.equals("")) {
				DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
				result.setVerboseCause("Label is empty");
				return result;
			}
		return checkAndExecute(execute,false, acceptBusyStatus);
		
	}

	/**
	 * Work that needs the target and calling patterns already resolved into ClassMethodName
	 * objects by checkClassNameAndExecute.
	 */
	private interface ExecuteInstrumentationWithClassNames extends CommonExecute {
		DynamicInstrumentationResult execute(ClassMethodName names, ClassMethodName callingNames);
	}
	/**
	 * Checks availability, enablement, busy status, tracer type and class names, then executes.
	 */
	private DynamicInstrumentationResult checkClassNameAndExecute(String classPattern, String methodPattern,String callingClassPattern,String callingMethodPattern, String tracerType, ExecuteInstrumentationWithClassNames execute) {
		// Same availability, enablement and busy checks as checkAndExecute, followed by the tracer
		// type check (114) and the resolution of both pattern pairs against the transformer's
		// redefined class repository. Callers with no caller condition pass null calling patterns;
		// the add methods then treat a null calling class name as unconditional.
		if(isInstrumentationAvailable()) {
			if(isEnabled()) {
				boolean isNotBusy = isNotBusy(false);
				try {
				if(isNotBusy) {
					// if tracerType is null, will just go ahead
					boolean tracerIsOk = checkTracerType(tracerType);
					if(tracerIsOk) {
						// The repository is fetched once so the target and calling lookups resolve
						// against the same set of classes.
						IRedefinedClassRepository rep = getDynamicInstrumentationTransformer().getClasses();
				ClassMethodName names= getCodeIntrospectionService().getClassMethodName(rep, classPattern, methodPattern);
				// A failed lookup of either pair answers 108 carrying that lookup's exception and
				// verbose text, and execute is never called; the target pair is resolved and
				// checked first.
				if(names.isError()) {
					DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
					result.setException(names.getException()).setVerboseCause(names.getVerbose());
					return result;
				}
				ClassMethodName callingNames = getCodeIntrospectionService().getClassMethodName(rep, callingClassPattern, callingMethodPattern);
				if( callingNames.isError()) {
					DynamicInstrumentationResult result = new DynamicInstrumentationResult(108);
					result.setException(callingNames.getException()).setVerboseCause(callingNames.getVerbose());
					return result;
				}
				return execute.execute(names, callingNames);
					} else {
						return new DynamicInstrumentationResult(114).setVerboseCause(TRACER_TYPE_PARAMETER_IS_NOT_VALID);
					}
				} else {
					return new DynamicInstrumentationResult(115).setVerboseCause(AGENT_IS_BUSY);
				}
				} finally {
					decreaseBusy();
				}
			} else {
					return new DynamicInstrumentationResult(112).setVerboseCause(AGENT_DYNAMIC_INSTRUMENTATION_PROPERTY_IS_NOT_SET_OR_IS_SET_TO_FALSE);
			}
		} else {
			return new DynamicInstrumentationResult(112).setVerboseCause(DYNAMIC_INSTRUMENTATION_NOT_AVAIILABLE_JAVA_14);
		}
		
	}

	/**
	 * A null tracer type passes so lookups and removals that do not filter by tracer can go ahead;
	 * any other value must equal "DynamicBlamePointTracer" exactly, so "dynamicblamepointtracer"
	 * is rejected.
	 */
	private boolean checkTracerType(String tracerType) {
		return (tracerType == null) || (tracerType != null && tracerType.equals(DYNAMIC_BLAME_POINT_TRACER));
	}

	/**
	 * Checks the label, then class names and status, then executes.
	 */
	private DynamicInstrumentationResult checkClassNameAndLabelAndExecute(String label, String classPattern, String methodPattern,String callingClassPattern,String callingMethodPattern, String tracerType, ExecuteInstrumentationWithClassNames execute) {
		// Label variant used by the labelled add and assignLabel: a null or empty label answers
		// 114 before any pattern is resolved or the busy counter moves.
		if( label == null) {
			DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
			result.setVerboseCause("Label is null");
			return result;
			}
			if( label.equals("")) {
				DynamicInstrumentationResult result = new DynamicInstrumentationResult(114);
				result.setVerboseCause("Label is empty");
				return result;
			}
		return checkClassNameAndExecute(classPattern, methodPattern,callingClassPattern,callingMethodPattern, tracerType, execute);
		
	}

	/**
	 * Returns the transformer's service or, when the transformer or its service is absent, a JDK
	 * dynamic proxy built on this bean's class loader whose methods answer a
	 * DynamicInstrumentationResult with code 106 and the not-set message, so callers receive an
	 * error result rather than a null reference.
	 */
	private IDynamicInstrumentationService getDynamicInstrumentationService() {
		IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
		if(dit != null) {
			IDynamicInstrumentationService result = dit.getDynamicInstrumentationService();
			if ( result != null) {
			return result;
			}
		}
		return (IDynamicInstrumentationService) Proxy.newProxyInstance(((beanClass == null) ? beanClass = classForName("com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean") : beanClass).getClassLoader(),
			   new Class[]{(dynamicInstrumentationServiceClass == null) ? dynamicInstrumentationServiceClass = classForName("com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService") : dynamicInstrumentationServiceClass},
			   new InvocationHandler() {
			   public Object invoke(Object proxy, Method method, Object[] args)
						throws Throwable {
				return new DynamicInstrumentationResult(106).setVerboseCause(AGENT_INSTRUMENTATION_TRANSFORMER_OR_ITS_SERVICER_ARE_NOT_SET);
			}});
	}

	/**
	 * Looked up through the agent on every call rather than cached, so a transformer installed
	 * after this bean is created is picked up; the result can be null, which
	 * getDynamicInstrumentationService and synchronizePermanent test for.
	 */
	private IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
		TransformerAdministrator tAdm = getAgent().IAgent_getTransformerAdministrator(); 
		IDynamicInstrumentationTransformer dit= tAdm.getDynamicInstrumentationTransformer();
		return dit;
	}

	/**
	 * The transformer itself serves group operations when it implements the interface. Otherwise a
	 * proxy answers every method with the same empty HashMap, so getStaticGroups yields no entries
	 * and updateWithStaticInformation leaves results unchanged.
	 */
	private IGroupInstrumentationService getGroupInstrumentationService() {
		IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
		if(dit != null && (dit instanceof IGroupInstrumentationService)) {
			return (IGroupInstrumentationService) dit;
		}
		return (IGroupInstrumentationService) Proxy.newProxyInstance(((beanClass == null) ? beanClass = classForName("com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean") : beanClass).getClassLoader(),
				   new Class[]{(groupInstrumentationServiceClass == null) ? groupInstrumentationServiceClass = classForName("com.dorratra.introscope.agent.transformer.dynamic.IGroupInstrumentationService") : groupInstrumentationServiceClass},
				   new InvocationHandler() {
				   private HashMap map = new HashMap();
				   public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable {
					return map;
				}});
	}

	private IModuleFeedbackChannel getLog() {
		return getAgent().IAgent_getModuleFeedback();
	}

	/**
	 * Read on every call, so changing the property takes effect at the next request; a missing
	 * property counts as false.
	 */
	private boolean isEnabled() {
		IAgent agent=getAgent();
		boolean isEnabled = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentDynamicInstrumentationEnabledKey,false, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		return isEnabled;
	}


	/**
	 * Adds temporary instrumentation into any method that would be called within any method
	 * that would match method Pattern as a direct call.
	 * @param methodPattern
	 * @param classPattern
	 * @param resourceName
	 * @return
	 */
		public InstrumentationInfoResult addTemporaryInstrumentation(
				final String methodPattern, 
				final String classPattern,
				final String resourceName     ) {
			// Temporary call-site instrumentation: execute adds children with status 1 through the
			// call-site addInstrumentation, and rollback, run later from the heartbeat once the
			// returned Callback closes, removes every child the add reported, one line number at a
			// time. The cast holds because executeTemporary returns the add's own result object.
			return (InstrumentationInfoResult) new ExecuteTemporary() {

				// Kept on the instance so rollback, which runs later, knows which children to
				// remove.
				InstrumentationInfoResult resultOfInstrumentation;
				
				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#execute()
				 */
				DynamicInstrumentationResult execute() {
					// Status 1 makes every child resource name carry the temporary prefix.
					resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, resourceName, 1);
					return resultOfInstrumentation;
				}

				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#rollback()
				 */
				void rollback() {
					// A failed or missing add leaves nothing to undo.
					if(resultOfInstrumentation != null && !resultOfInstrumentation.isError()) {
						Iterator i = resultOfInstrumentation.getInstrumentationInfos().iterator();
						while(i.hasNext()) {
							InstrumentationInfo info = (InstrumentationInfo) i.next();
							removeInstrumentationByLineNumber(info);
						}
				}
				}
			}.executeTemporary(this) ;
	
		}

			/**
			 * Adds instrumentation into any method that would be called within any method
			 * that would match method Pattern as a direct call. Instrumentation is of "Dynamic" type and 
			 * becomes shadowed to the class that these methods belong to (it is really inserted into a 
			 * certain calling method).
			 * @param methodPattern
			 * @param classPattern
			 * @param resourceName
			 * @return
			 */
				public InstrumentationInfoResult addInstrumentation(
						final String methodPattern, 
						final String classPattern,
						final String resourceName     ) {
					// With status 2 the child resource names get no temporary prefix and no
					// rollback callback is created.
					return addInstrumentation(methodPattern, classPattern, resourceName, 2);
			
				}
				
				/**
				 * Instruments the direct calls made inside the calling method: it finds the one
				 * existing instrumentation of that method under resourceName, derives group,
				 * label, tracer type and resource name for the children from it, lists the calls
				 * the method makes, and adds a child instrumentation conditioned on the calling
				 * method for each. classPatterns is the caller's pattern before resolution.
				 */
				private InstrumentationInfoResult addInstrumentation(
						final String methodPattern, 
						final String classPatterns,
						final String resourceName,
						final int status) {
					
						// Resolved before the guard so the same class is used for the pattern
						// check, the parent lookup and the children's caller condition;
						// getMethodCalls below receives the unresolved pattern and resolves it
						// again.
						final String actualClassPattern = getActualClassWithMethod(classPatterns, methodPattern);
						return this.getInstrumentationInfoResult(checkClassNameAndExecute(actualClassPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {

							/* (non-Javadoc)
							 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentationWithClassNames#execute(com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName, com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName)
							 */
							public DynamicInstrumentationResult execute(
									ClassMethodName names, ClassMethodName callingNames) {
								
								InstrumentationInfoResult resultOfMethodInfo = new InstrumentationInfoResult(0);
								// getInstrumentationInfo is a public, guarded method; its nested
								// isNotBusy finds this thread's depth counter above zero and
								// passes without querying the transformer, so the nested call is
								// not refused as busy while this outer guard is held.
								InstrumentationInfoResult intrumentationForCallingMethod = getInstrumentationInfo(methodPattern, actualClassPattern);
														
								final List infos = intrumentationForCallingMethod.getInstrumentationInfoByResourceName(resourceName);
								// Exactly one parent entry for resourceName is required: none or
								// several answer 105 with no verbose cause and nothing is added.
								if(infos.size() != 1 ) {
									return new InstrumentationInfoResult(105);
								} else {
									final InstrumentationInfo parentInfo = (InstrumentationInfo) infos.get(0);
									String parentGroupName = parentInfo.getGroupName();
									// A parent without a group puts its children in "Dynamic".
									if((parentGroupName == null || parentGroupName.equals(""))) {
										parentGroupName = "Dynamic";
									}
									String labelName = parentInfo.getLabelName();
									// A null label stays null, which makes every child add below
									// fail the label check with 114; an empty or "Undefined" label
									// is replaced by the fixed label from getTemporaryLabel.
									if((labelName != null) && (labelName.equals("") || labelName.equals("Undefined"))) {
										labelName = getTemporaryLabel();
									}
									String childTracerType = getDynamicChildType(parentInfo.getTracerType());
					// Appends the missing placeholders: "Orders" becomes "Orders called {method}
					// in {classname} (DI)", and "Orders in {classname}" becomes "Orders in
					// {classname} called {method} (DI)".
					String newResourceName = getResourceName(resourceName);
					if(status == 1) {
						newResourceName = kTemporaryInstrumentationPrefix + newResourceName;
					}
					// Another guarded public call that passes the busy check through the depth
					// counter; it resolves the caller pattern itself and filters the calls against
					// it.
					MethodCallsResult methodCalls = getMethodCalls(methodPattern, classPatterns);
					Iterator j = methodCalls.getMethodCalls().iterator();
					while(j.hasNext()) {
						ClassMethodPair pair = (ClassMethodPair) j.next();
						String methodName = pair.getMethodSignature();
						String className = pair.getClassName();
						// Each listed call becomes the target and the resolved calling method
						// becomes the condition; this goes through the labelled
						// addInstrumentation, so all its checks, the label check included, run
						// once per child.
						InstrumentationInfoResult addInstrumentationResult = addInstrumentation(
								methodName, className, methodPattern, actualClassPattern, newResourceName, childTracerType, parentGroupName, labelName, status);
						// Failed children are dropped silently, so the combined result keeps
						// status 0 even when every child fails or the method makes no calls.
						if(!addInstrumentationResult.isError()) {
							resultOfMethodInfo.addIntrumentationInfo(addInstrumentationResult.getInstrumentationInfos());
						}
					}
					return resultOfMethodInfo;
					}
					}
					// Appends the suffix getFormatter picks from the placeholders the name already
					// contains; resourceName must not be null.
					private String getResourceName(String resourceName) {
						boolean hasClass=resourceName.indexOf("{classname}") >=0;
					boolean hasMethod=resourceName.indexOf("{method}") >=0;
					String formatter = getFormatter(hasClass, hasMethod);
					return resourceName + formatter;
					}
					// Both placeholders present: only " called (DI)"; only {method}: add the class
					// placeholder; only {classname}: add the method placeholder; neither: add
					// both.
					private String getFormatter(boolean hasClass, boolean hasMethod) {
						if(hasMethod && hasClass) {
							return CALLED_ADDED_BY_DI;
						} else if(hasMethod) {
							return CALLED_IN_CLASSNAME_ADDED_BY_DI;
						} else if(hasClass) {
							return METHOD_CALLED_ADDED_BY_DI;
						} else {
							return ADDED_BY_DI;
						}
					}

					// Ignores the parent's tracer type; every child uses the blame point tracer.
					private String getDynamicChildType(String tracerType) {
						return DYNAMIC_BLAME_POINT_TRACER;
					}

						}));
			}

			/**
			 * Adds instrumentation that is rolled back once the returned callback is closed.
			 */
				public InstrumentationInfoResult addTemporaryInstrumentation(
						final String methodPattern, final String classPattern, final String resourceName,
						final String tracerType, final String groupName) {
					// Temporary instrumentation of one method with no caller condition, added with
					// status 1; closing the returned Callback schedules removal of the first info
					// the add reported.
					return getInstrumentationInfoResult(new ExecuteTemporary() {
						InstrumentationInfoResult resultOfInstrumentation;
						
						/* (non-Javadoc)
						 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#execute()
						 */
						DynamicInstrumentationResult execute() {
							resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName,
									tracerType, groupName, 1);
							return resultOfInstrumentation;
						}

						/* (non-Javadoc)
						 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#rollback()
						 */
						void rollback() {
							// rollback only runs from a callback created after a successful
							// execute, so resultOfInstrumentation has been set by then.
							if(!resultOfInstrumentation.isError()) {
								// Only the first info is removed, whereas the call-site variant
								// iterates over all of them.
								InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
								removeInstrumentationByLineNumber(info);
							}
						}
					}.executeTemporary(this));
				
				}

				/**
				 * Plain addition with status 2 and no caller condition.
				 */
				public InstrumentationInfoResult addInstrumentation(
						String methodPattern, String classPattern,
						String resourceName, String tracerType, String groupName) {
					return addInstrumentation(methodPattern, classPattern, null, null, resourceName,
							tracerType, groupName, 2);
				}
				
				/**
				 * Shared by the plain and temporary adds: the caller pattern is resolved to its
				 * implementing class first, then the guard checks the tracer type and resolves
				 * target and caller patterns. status is passed through to the service unchanged.
				 */
				private InstrumentationInfoResult addInstrumentation(
						final String methodPattern, final String classPattern,
						final String callingMethodPattern, final String callingClassPattern,
						final String resourceName, final String tracerType, final String groupName,
						final int status) {
					final String actualClassPattern = getActualClassWithMethod(callingClassPattern, callingMethodPattern);
					return this.getInstrumentationInfoResult(checkClassNameAndExecute(classPattern, methodPattern, actualClassPattern, callingMethodPattern, tracerType, new ExecuteInstrumentationWithClassNames() {

						/* (non-Javadoc)
						 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentationWithClassNames#execute(com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName, com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName)
						 */
						public DynamicInstrumentationResult execute(
								ClassMethodName names, ClassMethodName callingNames) {
							
							// The directive type comes from two facts about the resolved names: a
							// caller condition exists when the calling class resolved to a name,
							// and the target is inheriting when it is an interface or an abstract
							// method; getDirectiveType maps the pair to 0, 3, 4 or 5.
							boolean isConditional = callingNames.getClassName() != null;
							boolean isInheriting = names.isInterface() || names.isAbstractMethod();
							 int tracerDirectiveType = getDirectiveType(isConditional, isInheriting);
								return  getDynamicInstrumentationService().addInstrumentation(
										names.getClassName(),
										names.getMethodName(), resourceName,
										tracerType, groupName, status, tracerDirectiveType,
										callingNames.getClassName(),
										callingNames.getMethodName());
						}
						
					})) ;
					
				}



			/**
			 * The public argument order puts the caller first; the private overload takes the
			 * target first.
			 */
			public InstrumentationInfoResult addInstrumentation(
					String callingMethodPattern, String callingClassPattern,
					String methodPattern, String classPattern, String resourceName,
					String tracerType, String groupName) {
				return addInstrumentation(methodPattern, classPattern, callingMethodPattern, callingClassPattern, resourceName,
						tracerType, groupName, 2);
			
			}

			/**
			 * Temporary conditional instrumentation with status 1; the rollback removes the first
			 * reported info only.
			 */
			public InstrumentationInfoResult addTemporaryInstrumentation(
					final String callingMethodPattern, final String callingClassPattern,
					final String methodPattern, final String classPattern, final String resourceName,
					final String tracerType, final String groupName) {
				return getInstrumentationInfoResult(new ExecuteTemporary() {
					InstrumentationInfoResult resultOfInstrumentation;
					
					/* (non-Javadoc)
					 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#execute()
					 */
					DynamicInstrumentationResult execute() {
						resultOfInstrumentation = addInstrumentation(methodPattern, classPattern, callingMethodPattern, callingClassPattern, 
							resourceName,tracerType, groupName, 1);
						return resultOfInstrumentation;
					}

					/* (non-Javadoc)
					 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#rollback()
					 */
					void rollback() {
						if(!resultOfInstrumentation.isError()) {
							InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
							removeInstrumentationByLineNumber(info);
						}
					}
				}.executeTemporary(this));
			}

			/**
			 * Streams the directives of permanent instrumentation to listener; the guard's return
			 * value is dropped, so a disabled or busy agent produces no output through the
			 * listener here.
			 */
			public void exportInstrumentation(
					final IDynamicInstrumentationListener listener) {
				this.checkAndExecute(new ExecuteInstrumentationWithCallback() {
					

					/* (non-Javadoc)
					 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentationWithCallback#executeWithCallbacks()
					 */
					public void executeWithCallbacks() {
						boolean executeForPermanentOnly = true;
						getDynamicInstrumentationService().getDynamicInstrumentationPBD(listener, null,executeForPermanentOnly);
					}
					
					/* (non-Javadoc)
					 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentation#execute()
					 */
					public DynamicInstrumentationResult execute() {
						executeWithCallbacks();
						return null;
					}
				});
			}

			/**
			 * Answers a single tracer type through the notification; the patterns only feed the
			 * performance description.
			 */
			public Callback getAvailableTracerTypes(
					final DynamicInstrumentationNotification callback,final String methodPattern, final String classPattern)  throws ConnectionException {
				String description = getPerformanceDescription("getAvailableTracerTypes",methodPattern, classPattern);
				return new ExecuteWithCallback(description){

					protected void execute(IDynamicInstrumentationListener listener) {
						DynamicInstrumentationResult result = checkAndExecute(	new ExecuteInstrumentation() {
							public DynamicInstrumentationResult execute() {
								DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
								List list = new ArrayList();
								list.add(DYNAMIC_BLAME_POINT_TRACER);
								result.setAvailableTracers(list);
								return result;
							}							
						});
						listener.deliverResult(result);
					}
				
				}.execute(callback);
			}


			/**
			 * Lists classes matching packagePattern in the sorted order of a TreeSet filled by the
			 * introspection service.
			 */
			public Callback getClasses(final DynamicInstrumentationNotification callback, final String packagePattern) throws ConnectionException {
				String description = getPerformanceDescription("getClasses",packagePattern);
				return new ExecuteWithCallback(description){

					/* (non-Javadoc)
					 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteWithCallback#execute(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener)
					 */
					protected void execute(IDynamicInstrumentationListener listener) {
						DynamicInstrumentationResult result = checkAndExecute(	new ExecuteInstrumentation() {
							public DynamicInstrumentationResult execute() {
								SortedSet classes = new TreeSet();
								getCodeIntrospectionService().getClasses(packagePattern,classes);
								DynamicInstrumentationResult result=new DynamicInstrumentationResult(0);
								result.setCodeCollection(classes);
								return result;
							}
							
						});
						listener.deliverResult(result);
					}
				
				}.execute(callback);
			}			


		/**
		 * Returns the service's isActive result through the guard, so a busy agent answers 115
		 * instead of its status.
		 */
		public DynamicInstrumentationResult getDynamicInstrumentationStatus() {
			DynamicInstrumentationResult result = checkAndExecute(	new ExecuteInstrumentation() {

				public DynamicInstrumentationResult execute() {
					DynamicInstrumentationResult result = getDynamicInstrumentationService().isActive();
					return result;
				} 
				
				
			});
			return result;
		}


		/**
		 * Database groups come first; only a successful result is merged with the static group
		 * file, with static groups absent from the database added as well.
		 */
		public GroupInstrumentationInfoResult getGroups() {
			GroupInstrumentationInfoResult databaseResult = getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
			
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().getGroupsDirectives();
				}
				}));
			if(! databaseResult.isError()) {
			 updateWithStaticInformation(databaseResult, true);
			}
			return databaseResult;
		}


		/**
		 * Modifies result with information contained in static group file, if necessary.
		 * 
		 * @param databaseResult
		 * @param addAllStaticInfo whether to add static groups that are not part of pbd 
		 */
		private void updateWithStaticInformation(GroupInstrumentationInfoResult databaseResult, boolean addAllStaticInfo) {
			// For each static group, isChangeable becomes false when the group is statically
			// enabled. A group missing from the database result is added as a "Static" entry only
			// when addAllStaticInfo is true. An existing entry is forced inactive when the group
			// is locked disabled, takes the static enabled flag only when no permanent information
			// of any kind exists for it, and in every case is marked permanent, not temporary,
			// toggleable per isChangeable and labelled "Static".
			Map databaseDirectives = databaseResult.getIntrumentationInfo();
			Map staticGroups = getGroupInstrumentationService().getStaticGroups();
			Iterator i = staticGroups.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				TracerGroup group = (TracerGroup) entry.getKey();
				String groupName = group.getName().getName();
				boolean isStaticActive = group.isEnabled(); // static
				Boolean isChangeable = (Boolean) entry.getValue();
				// Example: a group flagged changeable but enabled in the static file ends up not
				// toggleable, while a disabled one stays toggleable.
				isChangeable =  isChangeable && (! isStaticActive);
				GroupInstrumentationInfo info = (GroupInstrumentationInfo) databaseDirectives.get(groupName);
				boolean isStaticLockedDisabled = group.isLockedDisabled();
				// getGroups passes true so the full static list appears; the set-status paths pass
				// false so their results only describe groups they already contain.
				if(info == null && addAllStaticInfo) {
						databaseResult.addGroupIntrumentationInfo(0, groupName, isStaticActive, isStaticActive, true, "Static", isChangeable, true);
				} else if(info != null) {
					if(isStaticLockedDisabled) { // Locked disable overrides anything. 
						info.setStaticActive(false);
						info.setActive(false);
					} else if(   (!info.hasPermanentInstrumentation())
								  && (!info.isPermanent())  
						          && (!info.hasPermanentGroupInstrumentation())
					) { // no permanent directive for this group
					info.setStaticActive(isStaticActive); 
					} // if neither information is changed, information in database holds
					info.setPermanent(true);
					info.setTemporary(false);
					info.setCanBeToggled(isChangeable);
					info.setLabelName("Static");
				}
			}
		}
		/**
		 * Makes the current group directives permanent, then rewrites the pbd file of every label
		 * the returned infos name.
		 */
		public GroupInstrumentationInfoResult saveGroups() {
			return synchronizePermanentResult(getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
						public DynamicInstrumentationResult execute() {
							return getDynamicInstrumentationService().makePermanentGroupDirectives();
						}
					})));
		}


		/**
		 * Package-level synchronous toggle with status 2, merged with static information without
		 * adding extra groups.
		 */
		GroupInstrumentationInfoResult setGroupEnabledStatus(final String groupName, final Boolean isEnabled) {
			return synchronizePermanentResult(getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
						public DynamicInstrumentationResult execute() {
							return executeSetGroupDirective(groupName, isEnabled, 2);
						}
					})));
		}


		/**
		 * Resolves the patterns, then asks the service for the instrumentation on that exact class
		 * and method; also used internally as a nested guarded call.
		 */
		public InstrumentationInfoResult getInstrumentationInfo(final String methodPattern, final String classPattern) {
			return getInstrumentationInfoResult(	checkClassNameAndExecute(classPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {
				public DynamicInstrumentationResult execute(ClassMethodName names,
						ClassMethodName callingNames) {
					return getDynamicInstrumentationService().getInstrumentationInfo(names.getClassName(), names.getMethodName(), false);
				}}));
		}


		/**
		 * Answers a status 0 scaffold without looking up groupName and without any of the guard's
		 * checks.
		 */
		public InstrumentationInfoResult getInstrumentationInfo(String groupName) {
				return getScaffolding("Scaffolded getInstrumentationInfo(final String groupName)");
		}


		/* (non-Javadoc)
		 * @see com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicInstrumentationServiceWithCallbacks#getInstrumentationInfo()
		 */
		public InstrumentationInfoResult getInstrumentationInfo() {
				return getScaffolding("Scaffolded getInstrumentationInfo()");
		}


		/**
		 * Lists method calls recorded for a resource name; no pattern resolution takes place.
		 */
		public MethodCallsResult getMethodCalls(final String resourceName) {
			return getMethodCallsResult(	checkAndExecute(new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().getMethodCalls(resourceName);
				}
				}));
		}

		/**
		 * Resolves which class implements the method before entering the guard, looks up its
		 * calls, then filters them against the requested class pattern and records both the
		 * requested and the resolved class names so the caller can see where the method was found.
		 */
		public MethodCallsResult getMethodCalls(final String methodPattern, final String classPattern) {
			final String actualClassPattern = getCodeIntrospectionService().findClassWithMethod(classPattern, methodPattern);
			MethodCallsResult result = getMethodCallsResult(	checkClassNameAndExecute(actualClassPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {
				public DynamicInstrumentationResult execute(ClassMethodName names,
						ClassMethodName callingNames) {
					return getDynamicInstrumentationService().getMethodCalls(names.getClassName(), names.getMethodName());
				}
				
			}));
			
			if(!result.isError()) {
				Collection methodCalls = result.getMethodCalls();
				if(methodCalls != null) {
					// Filtering works on the result's own collection; nothing is returned from the
					// call.
					this.getCodeIntrospectionService().filterMethodCallsForInstrumentation(classPattern, methodCalls);
					result.setActualClassImplementingMethod(actualClassPattern);
					result.setRequestedClassName(classPattern);
					}
			}
			return result;
		}


		/**
		 * Reduces each pair from the introspection service to a SimpleClassMethodPair holding only
		 * class name and method signature, collected in a TreeSet.
		 */
		public DynamicInstrumentationResult getMethods(final String classPattern) {
			return checkAndExecute(	new ExecuteInstrumentation() {

				public DynamicInstrumentationResult execute() {
					SortedSet methodClassPairs = new TreeSet();
					getCodeIntrospectionService().getMethods(classPattern, methodClassPairs);
					SortedSet simpleMethodClassPairs = new TreeSet();
					// Return bare minimum pair
					for(Iterator i = methodClassPairs.iterator(); i.hasNext();) {
						ClassMethodPair pair = (ClassMethodPair) i.next();
						simpleMethodClassPairs.add(new SimpleClassMethodPair(pair.getClassName(), pair.getMethodSignature()));
					}
					DynamicInstrumentationResult result = new DynamicInstrumentationResult(0);
					result.setCodeCollection(simpleMethodClassPairs);
					return result;
				}
				
				
			});
		}


		/**
		 * Sorted set of packages, or assemblies, gathered by the introspection service.
		 */
		public DynamicInstrumentationResult getPackagesOrAssemblies() {
			return checkAndExecute(	new ExecuteInstrumentation() {

				public DynamicInstrumentationResult execute() {
					SortedSet packages = new TreeSet();
					getCodeIntrospectionService().getPackagesOrAssemblies(packages);
					DynamicInstrumentationResult result =new DynamicInstrumentationResult(0);
					result.setCodeCollection(packages);
					return result;
				} 
				
				
			});
		}


		/**
		 * Removes instrumentation matching all five values from the resolved class and method with
		 * isWholeTree set, then rewrites the pbd files of the labels the removal reports; the
		 * guard skips the tracer type check here because null is passed for it.
		 */
		public InstrumentationInfoResult removeInstrumentation(
				final String methodPattern, final String classPattern,
				final String resourceName, final String tracerType,
				final String groupName) {
			return synchronizePermanentResult(getInstrumentationInfoResult(	checkClassNameAndExecute(classPattern, methodPattern, null, null, null, new ExecuteInstrumentationWithClassNames() {
				public DynamicInstrumentationResult execute(ClassMethodName names,
						ClassMethodName callingNames) {
					boolean isWholeTree = true;
					return getDynamicInstrumentationService().removeInstrumentation(names.getClassName(), names.getMethodName(), resourceName, tracerType, groupName, isWholeTree);
				}}))) ;
		}


		/**
		 * Removes one temporary entry identified by line number, class and method; reached only
		 * from ExecuteTemporary rollbacks, whose heartbeat behavior already raised the busy
		 * counter, so this nested guard passes through the depth counter.
		 */
		private InstrumentationInfoResult removeTemporaryInstrumentation(
				
				final int lineNumber,
				final IClassName className, final IMethodName methodName) {
			return synchronizePermanentResult(getInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().removeTemporaryInstrumentation(lineNumber, className, methodName);
				}
				}))) ;
		}


		/**
		 * On an agent rename, the base bean handling runs first and then the service's repository
		 * is renamed to match.
		 */
		protected INameChangeListener createChangeListener() {
			return new AAgentBeanNameListener(this, getServiceClass()) {

				public void INameChangeListener_nameChanged(String newName) {
					executeOnNameChanged(newName);
					getDynamicInstrumentationService().setRepositoryName(newName);
				}
				
			};
		}


		/**
		 * Temporary labelled instrumentation with status 1; the label must be non-empty and the
		 * rollback removes the first reported info.
		 */
		public InstrumentationInfoResult addTemporaryInstrumentation(
				final String methodPattern, final String classPattern,
				final String resourceName, final String tracerType,
				final String groupName, final String labelName) {
			return getInstrumentationInfoResult(new ExecuteTemporary() {

				InstrumentationInfoResult resultOfInstrumentation;

				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#execute()
				 */
				DynamicInstrumentationResult execute() {
					resultOfInstrumentation = addInstrumentation(
							 methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 1);
					return resultOfInstrumentation;
				}

				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteTemporary#rollback()
				 */
				void rollback() {
					if(!resultOfInstrumentation.isError()) {
						InstrumentationInfo info = (InstrumentationInfo) resultOfInstrumentation.getInstrumentationInfos().get(0);
						removeInstrumentationByLineNumber(info);
					}
				}
				}.executeTemporary(this));
		}


		/**
		 * Plain labelled addition with status 2 and no caller condition.
		 */
		public InstrumentationInfoResult addInstrumentation(
				String methodPattern, String classPattern, String resourceName,
				String tracerType, String groupName, String labelName) {
			return addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 2);
		}


		/**
		 * Labelled variant shared by the plain, temporary, permanent and call-site adds: the
		 * caller's class is resolved first, then a null or empty label answers 114 before any
		 * pattern is checked, and the service receives labelName alongside the resource name.
		 */
		private InstrumentationInfoResult addInstrumentation(final String methodPattern,
				final String classPattern, final String callingMethodPattern,
				final String callingClassPattern, final String resourceName,
				final String tracerType, final String groupName, final String labelName, final int status) {
			final String actualClassPattern = getActualClassWithMethod(callingClassPattern, callingMethodPattern);
			return this.getInstrumentationInfoResult(checkClassNameAndLabelAndExecute( labelName, classPattern, methodPattern, actualClassPattern, callingMethodPattern, tracerType, new ExecuteInstrumentationWithClassNames() {

				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentationWithClassNames#execute(com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName, com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService.ClassMethodName)
				 */
				public DynamicInstrumentationResult execute(
						ClassMethodName names, ClassMethodName callingNames) {
					boolean isConditional = callingNames.getClassName() != null;
						boolean isInheriting = names.isInterface() || names.isAbstractMethod();
						int tracerDirectiveType=getDirectiveType(isConditional, isInheriting);
						return getDynamicInstrumentationService().addInstrumentation( names.getClassName(), names.getMethodName(), labelName, resourceName, tracerType, groupName, status, tracerDirectiveType, callingNames.getClassName(), callingNames.getMethodName());
				}
				
			})) ;
		}


		/**
		 * Assigns labelName to the matching instrumentation, then rewrites the pbd files of the
		 * labels in the result, so the newly labelled entries are written to that label's file.
		 */
		public InstrumentationInfoResult assignLabel(final String methodPattern, final String classPattern,
				final String labelName, final String resourceName,
				final String tracerType, final String groupName) {
			return synchronizePermanentResult(getInstrumentationInfoResult(checkClassNameAndLabelAndExecute(labelName, classPattern, methodPattern, null, null, tracerType, new ExecuteInstrumentationWithClassNames() {
				public DynamicInstrumentationResult execute(ClassMethodName names,
						ClassMethodName callingNames) {
					return getDynamicInstrumentationService().assignLabel( names.getClassName(), names.getMethodName(), labelName, resourceName, tracerType, groupName);
				}} )));
		}


		/**
		 * Collects the distinct non-null labels named by the result's infos and, for each, asks
		 * the transformer directly, outside the guard, to stream that label's permanent
		 * directives; the listener gathers the streamed lines and, on the last result, writes them
		 * to the label's pbd file. Nothing happens when the transformer is missing.
		 */
		private void synchronizePermanent(AbstractInstrumentationInfoResult result) throws IOException {
			if(!result.isError()) {
				IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
					if(dit != null) {
						Set labelsInvolved = new HashSet();
						List infos = result.getInstrumentationInfos();
						for(Iterator i = infos.iterator(); i.hasNext();) {
							AbstractInstrumentationInfo info = (AbstractInstrumentationInfo) i.next();
							String label = info.getLabelName();
							if(label != null) {
								labelsInvolved.add(label);
							}
						}
						for(Iterator i = labelsInvolved.iterator(); i.hasNext();) {
							final String label = (String) i.next();
							try {
							// The chain runs DynamicInstrumentationListener, then
							// SimpleBaseDINotification, then the export notification whose
							// doWithResult writes the file; an IOException while writing is logged
							// there and not rethrown.
							DynamicInstrumentationListener listener = new DynamicInstrumentationListener(getLog(), kModule, getPostOffice(), new SimpleBaseDINotification(new ExportInstrumentationBaseDINotification(label) {
								
								/* (non-Javadoc)
								 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExportInstrumentationBaseDINotification#doWithResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult)
								 */
								public void doWithResult(DynamicDirectivesResult result) {
									try {
									// getLabel returns the label captured when this notification
									// was built, matching the label this iteration exports.
									synchronizeToFile(getLabel(), result.getPbdLines());
									} catch(IOException e) {
										getLog().error(kModule, "Unexpected input/output error when updating pbd files for dynamic instrumentation");
										getLog().debug(kModule, "Unexpected input/output error when updating pbd files for dynamic instrumentation");
									}
								}
							}) {});
							// The true flag is the one exportInstrumentation(listener) names
							// executeForPermanentOnly; an EndpointNotFoundException thrown in this
							// block skips just this label.
							dit.getDynamicInstrumentationPBD(listener, label,true);
							} catch(EndpointNotFoundException e) {
								// skip this label
							}
						
					}
				
			}
			}
		}


		/**
		 * Target is the parent directory of the agent configuration file, then dynamic, then
		 * safeName(label) with ".pbd". A non-empty list is written to a ".pbd.new" file in the
		 * code page from getCodePage, or the platform default when that is null, one entry per
		 * line, then moved over the target; an empty list deletes the target, so a label without
		 * permanent directives leaves no file.
		 */
		private void synchronizeToFile(String label, List pbdLines) throws IOException {
			String codePage = getCodePage();
			String agentConfigRootDir= new File(getAgent().IAgent_getConfigurationResource().IResource_getLocation()).getParent();
			String labelFileName = safeName(label);
			String destinationFileName = agentConfigRootDir +File.separator + "dynamic" + File.separator + labelFileName + ".pbd";
			if(pbdLines.size() > 0) {
				checkExistDirectory( agentConfigRootDir +File.separator + "dynamic") ;

			String destinationTemporaryFileName =  agentConfigRootDir +File.separator + "dynamic" + File.separator + labelFileName + ".pbd" + ".new";
			// mkdir creates only the last level, which works because its parent is the directory
			// holding the configuration file.
			if(!(new File(new File(destinationTemporaryFileName).getParent()) .exists())) {
				  new File(new File(destinationTemporaryFileName).getParent()).mkdir();
			}
			OutputStreamWriter codedWriter = codePage == null ? new OutputStreamWriter(new FileOutputStream(destinationTemporaryFileName)): new OutputStreamWriter(new FileOutputStream(destinationTemporaryFileName),codePage);
			BufferedWriter bw = new BufferedWriter(codedWriter);
			for(Iterator i = pbdLines.iterator(); i.hasNext();) {
				bw.write((String) i.next());
				bw.newLine();
			}
			// Flushed and closed before the rename so the moved file holds every line.
			bw.flush();
			bw.close();
			File original = new File(destinationFileName) ;
			// File.renameTo can fail on some platforms when the target exists, so the old file is
			// deleted first; between the delete and the rename no file exists at the target path.
			if(original.exists() && original.canWrite()) {
				original.delete();
			}
			File newOne = new File(destinationTemporaryFileName);
			if(newOne.exists() && newOne.canWrite()) {
				newOne.renameTo(original);
			}
			} else {
				File original = new File(destinationFileName) ;
				if(original.exists() && original.canWrite()) {
					original.delete();
				}
			}
		}


		/**
		 * @return the IBM system encoding on non-ASCII platforms, otherwise null
		 */
		private String getCodePage() {
			 // Only when the system property platform.notASCII equals "true" exactly is the value
			 // of ibm.system.encoding returned, which may itself be null; in every other case null
			 // tells synchronizeToFile to use the platform default encoding. The initial "false"
			 // is overwritten before it is read.
			 String platform_ebcdic = "false";		  
			   platform_ebcdic = System.getProperty("platform.notASCII");	
			   String ibmSystemEncoding = null;
			  if (platform_ebcdic!=null && platform_ebcdic.equals("true")) {
				   ibmSystemEncoding = System.getProperty("ibm.system.encoding");
				  return ibmSystemEncoding;
			  }
			  	return null;
		}


		private void checkExistDirectory(String directory) {
		}


		/**
		 * Streams one label's directives to listener with the permanent-only flag off. On success
		 * the work returns null, so this method returns null and the directives reach the caller
		 * only through the listener; a label or guard error is returned converted to
		 * DynamicDirectivesResult.
		 */
		public DynamicDirectivesResult exportInstrumentation(
				final IDynamicInstrumentationListener listener, final String labelName) {
			return getDatabaseDirectivesResult(checkLabelAndExecute( labelName, new ExecuteInstrumentationWithCallback() {

				/* (non-Javadoc)
				 * @see com.dorratra.introscope.autoprobe.dynamic.AgentDynamicInstrumentationBean.ExecuteInstrumentation#execute()
				 */
				
				public DynamicInstrumentationResult execute() {
					executeWithCallbacks();
					return null;
				}
				public void executeWithCallbacks() {
					getDynamicInstrumentationService().getDynamicInstrumentationPBD(listener, labelName,false);
					
				}
			}));
		}

		/**
		 * Passes a null label to the service and skips the label check.
		 */
		public InstrumentationInfoResult getLabelInstrumentationInfo() {
			return getInstrumentationInfoResult(checkAndExecute(new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().getInstrumentationInfoByLabel(null, false);
				}
				}));
		}


		public InstrumentationInfoResult getLabelInstrumentationInfo(
				final String labelName) {
			return getInstrumentationInfoResult(checkLabelAndExecute( labelName, new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().getInstrumentationInfoByLabel(labelName,false);
				}
				}));
		}


		/**
		 * Asks the service to make the label's instrumentation permanent, then rewrites the pbd
		 * files for the labels in the returned infos.
		 */
		public InstrumentationInfoResult makePermanent(final String labelName) {
			return synchronizePermanentResult(getInstrumentationInfoResult(checkLabelAndExecute( labelName, new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					return getDynamicInstrumentationService().makePermanent(labelName);
				}
				})));
		}


		/**
		 * Refuses to run while the transformer reports busy.
		 */
		public InstrumentationInfoResult removeInstrumentation(String labelName) {
			return removeInstrumentation(labelName, false);
		
		}

		/**
		 * Not to be confused with removeInstrumentation with resource, tracer and group
		 * @param labelName
		 * @param acceptBusyStatus
		 * @return
		 */
		public InstrumentationInfoResult removeInstrumentation(final String labelName, boolean acceptBusyStatus) {
			// Lists the label's instrumentation and removes each entry through the five-value
			// removeInstrumentation; both are public guarded calls that pass the busy check
			// through this thread's depth counter, even when this outer call accepted a busy
			// status. Each nested removal rewrites its labels' pbd files, and the outer
			// synchronizePermanentResult rewrites those of the combined result again.
			return synchronizePermanentResult(getInstrumentationInfoResult(checkLabelAndExecute(labelName, new ExecuteInstrumentation() {
				public DynamicInstrumentationResult execute() {
					InstrumentationInfoResult mainResult = new InstrumentationInfoResult(0);
					InstrumentationInfoResult infoForLabel = getLabelInstrumentationInfo(labelName);
					if(!infoForLabel.isError()) {
					List InstrumentationInfos = infoForLabel.getInstrumentationInfos();
					for(Iterator i = InstrumentationInfos.iterator(); i.hasNext();) {
						InstrumentationInfo info = (InstrumentationInfo) i.next();
						getLog().debug(kModule,"Instrumentation " + info.getResourceName() + " for class " + info.getClassName() + " and method " + info.getMethodName() + " is being removed");
						InstrumentationInfoResult infoFromRemove = removeInstrumentation(info.getMethodName(), info.getClassName(), info.getResourceName(), info.getTracerType(), info.getGroupName());
						if(!infoFromRemove.isError()) {
							// permanent changes are not synchronized just yet. That is done below, but needed information is preserved.
							mainResult.addIntrumentationInfo(infoFromRemove.getInstrumentationInfos());
						} else {
							// report the failure and carry on with the remaining items
							getLog().warn(kModule,"Instrumentation " + info.getResourceName() + " for class " + info.getClassName() + " and method " + info.getMethodName() + " has not been removed: errot code is " + infoFromRemove.getStatus());
						}
					}
					} else {
						// A failed listing hands its status and cause to the returned result
						// through importAll.
						mainResult.importAll(infoForLabel);
					}
					return mainResult;
				}	
				}, acceptBusyStatus)));
			
		}

		/**
		 * Fixed label given to call-site children whose parent label is empty or "Undefined".
		 */
		private String getTemporaryLabel() {
			return "@Temporary Label Prefix@";
		}

		/**
		 * Replaces every character outside ASCII letters, digits and underscore with an
		 * underscore, so "web/orders 2" becomes "web_orders_2"; name must not be null.
		 */
		private String safeName(String name) {
			String result = name;
			result = result.replaceAll("\\W", "_").replaceAll(" ", "_");
			return result;
		}

			/**
			 * Base for the temporary operations: subclasses provide execute, which performs the
			 * add, and rollback, which undoes it; executeTemporary runs execute at once and ties
			 * rollback to the closing of a Callback attached to the result.
			 */
			private abstract class ExecuteTemporary {
				/**
				 * Execute operation.
				 * @return
				 */
				abstract DynamicInstrumentationResult execute();
				/**
				 * Attempt rollback
				 */
				abstract void rollback();
				/**
				 * Executes the temporary operation and, on success, attaches a callback 
				 * that rolls it back once the callback is closed.
				 * @return
				 */
				DynamicInstrumentationResult executeTemporary(AgentDynamicInstrumentationBean parent) {
					// No guard here: execute calls an add method that runs its own checks, and a
					// result reporting an error gets no callback.
					DynamicInstrumentationResult result = execute();
					if(!result.isError()) {
						ICallback callback = new ICallback() {

							/* (non-Javadoc)
							 * @see com.dorratra.isengard.messageprimitives.callback.ICallback#closing()
							 */
							public void closing() throws ConnectionException {
								// The dedicated heartbeat is created by the first setAgent call;
								// until then the agent's configuration heartbeat runs the
								// rollback.
								IntervalHeartbeat heartbeat = kTempInstrumentationHeartbeat;
								if(heartbeat == null) {
								heartbeat = getAgent().IAgent_getConfigHeartbeat();
								}
								// The current time in the behavior name keeps the names of
								// separate rollbacks apart.
								WaitAndExecuteBehavior tempRemoval = new WaitAndExecuteBehavior(heartbeat,100l,"Rolling Back Temporary Intrumentation" + System.currentTimeMillis()) {

									/* (non-Javadoc)
									 * @see com.dorratra.util.heartbeat.WaitAndExecuteBehavior#execute()
									 */
									protected boolean execute() {
										try {
											// While the transformer reports busy this returns
											// false without rolling back; isNotBusy raised the
											// depth counter either way, so the finally below
											// lowers it on every path, and rollback's nested
											// guarded calls on this thread pass through the raised
											// counter.
											if(!isNotBusy(false)) {
												return false;
											}
											rollback();
											return true;
										} catch(Throwable t) {
											getLog().error(kModule, "Unable to remove Temporary instrumentation on callback closing");
											getLog().debug(kModule, "Unable to remove Temporary instrumentation on callback closing", t);
											return true;
										} finally {
											decreaseBusy();
										}
									}
								};
							}
							
						};
						// Exports the ICallback through the parent bean's post office and attaches
						// it to the result, so whoever holds the result owns the handle whose
						// closing schedules the rollback.
						Callback notification = new Callback(parent.getPostOffice(), (iCallbackClass == null) ? iCallbackClass = classForName("com.dorratra.isengard.messageprimitives.callback.ICallback") : iCallbackClass, callback);
						result.setCallback(notification);
					}
					
					return result;
				}
				/**
				 * Converts the stored class and method names back to typed names; if either fails
				 * to parse, the removal is skipped without logging. The removal status is only
				 * written to the verbose log.
				 */
				protected void removeInstrumentationByLineNumber(InstrumentationInfo info) {
					try {
						int lineNumber = info.getLineNumber();
						final IClassName className = ClassName.getClassName(info.getClassName());
						final IMethodName methodName = MethodName.getMethodName(info.getMethodName());
						getLog().verbose(kModule,"Temporary instrumentation for class " + className + " is being removed" );
						
						InstrumentationInfoResult internalResult = removeTemporaryInstrumentation(lineNumber, className, methodName);
						getLog().verbose(kModule,"Temporary instrumentation for class " + className + " has been removed: " + internalResult.getStatus());
					} catch (InvalidClassNameException e) {
						// skip
					} catch (InvalidMethodDescriptorException e) {
						// skip
					} catch (InvalidMethodNameException e) {
						// skip
					}
					
				}

			} 

			/**
			 * Runs an operation that delivers its result through a notification callback,
			 * logging its duration when performance debugging is enabled.
			 */
			abstract class ExecuteWithCallback {
				/**
				 * Each request builds a new ExecuteWithCallback, so the start time is never shared
				 * between requests.
				 */
				private long start=0l;
				@SuppressWarnings("synthetic-access")
				public Callback execute(final BaseDINotification callback) throws ConnectionException {
					if(fIsPerformanceDebugEnabled) {
						start = System.currentTimeMillis();
					}
					try {
						IDynamicInstrumentationListener listener = new DynamicInstrumentationListener(getLog(), kModule, getPostOffice(), callback);
						ICallback agentFailsafe = new ICallback() {
							/* (non-Javadoc)
							 * @see com.dorratra.isengard.messageprimitives.callback.ICallback#closing()
							 */
							public void closing() throws ConnectionException {
							}
						
						};
						Callback agentFailsafeNotification = new Callback(getPostOffice(), (iCallbackClass == null) ? iCallbackClass = classForName("com.dorratra.isengard.messageprimitives.callback.ICallback") : iCallbackClass, agentFailsafe);
						// Synchronous for most operations; the single and labelled
						// exportInstrumentation overloads only queue their work here, so their
						// timing covers the queuing alone.
						execute(listener);
						return agentFailsafeNotification;
					} catch (EndpointNotFoundException e) {
						getLog().error(kModule, "Cannot connect callback");
						throw new ConnectionException(e);
					} catch( Throwable t) {
						getLog().error(kModule, "Unexpected error in Dynamic Instrumentation Invocation");
						getLog().debug(kModule, "Unexpected error in Dynamic Instrumentation Invocation", t);
						throw new ConnectionException(t);
					} finally {
						if(fIsPerformanceDebugEnabled) {
							long end = System.currentTimeMillis();
							getAgent().IAgent_getModuleFeedback().debug(kPerformanceModule,"Execute in " + (end-start) +  " ms " + fPerformanceLogIdentifier);
						}
					}
				}

				protected abstract void execute(final IDynamicInstrumentationListener listener);
				/**
				 * Performance description; left null by the no-argument constructor and by
				 * getPerformanceDescription when timing is off.
				 */
				private String fPerformanceLogIdentifier; 
				protected ExecuteWithCallback(String logIdentifier) {
					fPerformanceLogIdentifier = logIdentifier;
				}
				protected ExecuteWithCallback() {
				}
				
			}
			/**
			 * Collects the exported pbd lines of a label and hands them over once the last result arrives.
			 */ 
			public static abstract class ExportInstrumentationBaseDINotification implements IBaseDINotification {

				/**
				 * Copy of the first directives result received, to which the pbd lines of every
				 * later directives result are appended.
				 */
				private DynamicDirectivesResult firstResult;
				private final String fLabel;
				

				public ExportInstrumentationBaseDINotification(String label) {
					fLabel = label;
				}

				public abstract void doWithResult(DynamicDirectivesResult result);

				/**
				 * Nulls and results of other types add nothing; once a result flagged last arrives
				 * and something has been gathered, doWithResult receives the combined lines.
				 * Example: directives results with 2, then 3 lines, the second flagged last,
				 * produce one call with 5 lines; a label whose only result is an empty directives
				 * result flagged last still triggers a call, and synchronizeToFile then deletes
				 * that label's file.
				 */
				public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException {
					if(result != null && (Object) result instanceof DynamicDirectivesResult) {
						if(firstResult == null) {
							firstResult = new DynamicDirectivesResult((DynamicDirectivesResult) (Object) result);
						} else if (firstResult != null ) { 
							firstResult.addPbdLines(((DynamicDirectivesResult) (Object) result).getPbdLines());
						}
						
					}
					if(result != null && result.isLastResult() && firstResult != null) {
						doWithResult(firstResult);
					}
				}

				protected String getLabel() {
					return fLabel;
				}
				
				/**
				 * Cached lookup of the notification interface that characterizes this callback.
				 */
				public Class getCharacterizingClass() throws ConnectionException {
					return (baseDINotificationClass == null) ?  baseDINotificationClass = classForName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification") :baseDINotificationClass ;
				}

			
				/**
				 * Closing needs no cleanup here.
				 */
				public void closing() throws ConnectionException {
				}			
				

			}


			/**
			 * Permanent addition delivered through the notification; the synchronous overload
			 * handles the rollback and the pbd rewrite.
			 */
			public Callback addPermanentInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("addPermanentInstrumentation", methodPattern, classPattern, resourceName,
						tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addPermanentInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);
				
			}


			public InstrumentationInfoResult addPermanentInstrumentation(
					String methodPattern, String classPattern, String resourceName,
					String tracerType, String groupName) {
				boolean instrumentedBefore = !getInstrumentationInfo(methodPattern, classPattern).getInstrumentationInfos().isEmpty();
				// Status 0 is passed for permanent additions, whereas plain adds pass 2 and
				// temporary ones 1.
				InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, 0);
				// On failure, removal of the same method, class, resource, tracer and group is
				// attempted before the error is returned, unless the method was instrumented
				// before this add, whose instrumentation the removal would take with it.
				if(addedInstrumentation.isError()) {
					// rollback
					if(!instrumentedBefore)
						removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName);
					return addedInstrumentation;
				} else {
					// Only a successful add rewrites the pbd files of the labels it reports.
					return synchronizePermanentResult(addedInstrumentation);
				}
			}
			
			
			public InstrumentationInfoResult addPermanentInstrumentation(String callingMmethodPattern, String callingClassPattern,
					String methodPattern, String classPattern, String resourceName,
					String tracerType, String groupName, String labelName) {
				// Labelled conditional counterpart of the overload above; its rollback removal
				// matches method, class, resource, tracer and group only, leaving out the caller
				// and the label.
				boolean instrumentedBefore = !getInstrumentationInfo(methodPattern, classPattern).getInstrumentationInfos().isEmpty();
				InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, callingMmethodPattern, callingClassPattern,  resourceName, tracerType, groupName,labelName, 0);
				if(addedInstrumentation.isError()) {
					// rollback
					if(!instrumentedBefore)
						removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName);
					return addedInstrumentation;
				} else {
					return synchronizePermanentResult(addedInstrumentation);
				}
			}

			public Callback addPermanentInstrumentation(
					final InstrumentationInfoNotification callback,
					final String callingMethodPattern, final String callingClassPattern,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName, final String labelName)
					throws ConnectionException {
				String description = getPerformanceDescription("addPermanentInstrumentation", callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName,
						tracerType, groupName, labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addPermanentInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern,  resourceName, tracerType,groupName, labelName));

					}
				}.execute(callback);

			}
			public Callback addPermanentInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName, final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("addPermanentInstrumentation", methodPattern, classPattern,
						resourceName, tracerType, groupName,labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						// This callback overload attempts the removal on every failed add without
						// checking for earlier instrumentation, then delivers the add's error
						// unchanged.
						InstrumentationInfoResult addedInstrumentation = addInstrumentation(methodPattern, classPattern, null, null, resourceName, tracerType, groupName, labelName, 0);
						if (addedInstrumentation.isError()) {
							// rollback
							removeInstrumentation(methodPattern, classPattern,
									resourceName, tracerType, groupName);
							listener.deliverResult(addedInstrumentation);
						} else {
							addedInstrumentation = synchronizePermanentResult(addedInstrumentation);
							listener.deliverResult(addedInstrumentation);
						}
					}
					
				}.execute(callback);

			}

			/**
			 * Introspection service of the currently installed transformer, looked up on every
			 * call.
			 */
			private ICodeIntrospectionService getCodeIntrospectionService() {
				IDynamicInstrumentationTransformer dit = getDynamicInstrumentationTransformer();
				return dit.getCodeIntrospectionService();
			}
			/**
			 * A null pattern stays null so callers without a caller condition have nothing
			 * resolved; with strict methods the pattern is used as given, otherwise the
			 * introspection service picks the class implementing the method.
			 */
			private String getActualClassWithMethod(String classPattern, String methodPattern) {
				if( classPattern == null) {
					return null;
				} else if (isStrictMethod()) {
					return classPattern;
				} else {
					return getCodeIntrospectionService().findClassWithMethod(classPattern, methodPattern);
				}
			}
			/**
			 * Read on every call; a missing property counts as false.
			 */
			private boolean isStrictMethod() {
				boolean value = getAgent().IAgent_getIndexedProperties().safeGetBooleanProperty(kRemoteAgentDynamicInstrumentationStrictMethodKey, false, getAgent().IAgent_getModuleFeedback(), getAgent().IAgent_getStringLocalizer());
						return value;
			}

			/**
			 * Used to prevent reentrance where write lock has already been granted.
			 */
			private static ThreadLocal kBusyReentrancy = new ThreadLocal() {
				// Each thread starts at depth zero.
				protected Object initialValue() {
					return new Integer(0);
				}};

				/**
				 * @return whether the agent is not busy; re-entrant calls on the same thread count as not busy
				 */
			private boolean isNotBusy(boolean acceptUnknownStatus) {
				// A thread already inside a guarded call passes without asking the transformer.
				// Otherwise the transformer's status code decides: a negative code passes only
				// when acceptUnknownStatus is set, and a non-negative one passes when the busy bit
				// is clear, so 0x004 passes and 0x104 does not. The counter is raised in the
				// finally block on every path, including a refusal or an exception, so each call
				// must be matched by decreaseBusy.
				Integer currentThreadLocal = (Integer) kBusyReentrancy.get();
				try {
					if(currentThreadLocal .intValue() != 0) {
						getLog().debug(kModule, "Re-entering: not busy");
						return true;
					}
					getLog().debug(kModule,"Entering");
					int newStatus = getDynamicInstrumentationTransformer().getDynamicInstrumentationStatusCode(false);
					getLog().debug(kModule,"status is " + newStatus);
					if (newStatus < 0) {
						if(acceptUnknownStatus) {
							return true;
						} else {
							// newStatus is negative on this branch, so this always yields false.
							return newStatus >=0;
						}
					} else {
						return (newStatus & 0x100) ==0; // 0x100 marks the agent as busy
					}
				} finally {
					kBusyReentrancy.set(  Integer.valueOf(currentThreadLocal .intValue()+1) );
				}
			}
			/**
			 * Lowers this thread's depth by one; the guards call it in finally blocks so the depth
			 * returns to its previous value after each isNotBusy.
			 */
			private void decreaseBusy() {
				Integer currentThreadLocal = (Integer) kBusyReentrancy.get();
				kBusyReentrancy.set(  Integer.valueOf(currentThreadLocal .intValue()-1) );
			}


			/**
			 * Call-site instrumentation of the method's direct calls, delivered through the
			 * notification.
			 */
			public Callback addInstrumentation(final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern, final String resourceName)
					throws ConnectionException {
				String description = getPerformanceDescription("addInstrumentation", methodPattern, classPattern, resourceName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName));
					}
					
				}.execute(callback);

			}
			
			/**
			 * Plain addition without label, delivered through the notification; the Callback
			 * overloads below follow the same pattern of delegating to their synchronous
			 * counterparts.
			 */
			public Callback addInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("addInstrumentation", methodPattern, classPattern, resourceName, tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);

			}
			/**
			 * Labelled addition delivered through the notification; a null or empty label is
			 * delivered as a 114 result.
			 */
			public Callback addInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName, final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("addInstrumentation", methodPattern, classPattern, resourceName, tracerType, groupName, labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName, labelName));
					}
					
				}.execute(callback);

			}

			/**
			 * Conditional addition; the caller patterns come first, as in the synchronous
			 * overload.
			 */
			public Callback addInstrumentation(final InstrumentationInfoNotification callback,
					final String callingMethodPattern, final String callingClassPattern,
					final String methodPattern, final String classPattern, final String resourceName,
					final String tracerType, final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("addInstrumentation",callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName,
						tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);
			}

			/**
			 * The Callback returned to the remote side is the failsafe one; the rollback Callback
			 * travels inside the delivered result.
			 */
			public Callback addTemporaryInstrumentation(final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern, final String resourceName)
					throws ConnectionException {
				String description = getPerformanceDescription("addTemporaryInstrumentation", methodPattern, classPattern, resourceName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName));
					}
					
				}.execute(callback);
			}

			/**
			 * Temporary addition without caller condition; its rollback handle is likewise carried
			 * by the delivered result.
			 */
			public Callback addTemporaryInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("addTemporaryInstrumentation", methodPattern, classPattern, resourceName, tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);
			}

			/**
			 * Temporary labelled addition delivered through the notification.
			 */
			public Callback addTemporaryInstrumentation(final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern, final String resourceName,
					final String tracerType, final String groupName, final String labelName)
					throws ConnectionException {
				String description = getPerformanceDescription("addTemporaryInstrumentation",methodPattern, classPattern, resourceName, tracerType, groupName,labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addTemporaryInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName, labelName));
					}
					
				}.execute(callback);
			}

			/**
			 * Temporary conditional addition delivered through the notification.
			 */
			public Callback addTemporaryInstrumentation(
					final InstrumentationInfoNotification callback,
					final String callingMethodPattern, final String callingClassPattern,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("addTemporaryInstrumentation", callingMethodPattern, callingClassPattern, methodPattern, classPattern, resourceName,
						tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(addTemporaryInstrumentation(callingMethodPattern, callingClassPattern, methodPattern, classPattern,  resourceName, tracerType,groupName));

					}
				}.execute(callback);
			}

			/**
			 * Label assignment delivered through the notification, including the pbd rewrite of
			 * the affected labels.
			 */
			public Callback assignLabel(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String labelName, final String resourceName,
					final String tracerType, final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("assignLabel", methodPattern, classPattern,
						labelName, resourceName, tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(assignLabel(methodPattern, classPattern, labelName, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);
			}


			/**
			 * Queues the permanent-only export on the agent's shared async queue and returns at
			 * once; the item is skipped when the callback is already closed, and an abort or
			 * unexpected error closes the callback.
			 */
			public Callback exportInstrumentation(final DynamicDirectivesNotification callback)	throws ConnectionException {
				String description = getPerformanceDescription("exportInstrumentation");
				return new ExecuteWithCallback(description) {

					@SuppressWarnings("synthetic-access")
					protected void execute(final IDynamicInstrumentationListener listener) {
						getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {
							public void IExecutableItem_execute() {
								try {
									exportInstrumentation(listener);
								} catch(Throwable t) {
									getLog().error(kModule, "Unexpecte error when executing export instrumentation");
									getLog().debug(kModule, "Unexpecte error when executing export instrumentation", t);
									callback.close();
								}
							}			
							public void IExecutableItem_executionAborted() {
								callback.close();
							}

							public boolean IExecutableItem_shouldStillExecute() {
								return !callback.isClosed();
							}
						});
					}
				}.execute(callback);
			}

			/**
			 * Same queued pattern for a single label; a label error is returned by
			 * exportInstrumentation(listener, label) and dropped here.
			 */
			public Callback exportInstrumentation(final DynamicDirectivesNotification callback, final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("exportInstrumentation", labelName);
				return new ExecuteWithCallback(description) {
					@SuppressWarnings("synthetic-access")
					protected void execute(final IDynamicInstrumentationListener listener) {
						getAgent().IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {
							public void IExecutableItem_execute() {
								try {
									exportInstrumentation(listener, labelName);
								} catch(Throwable t) {
									getLog().error(kModule, "Unexpecte error when executing export instrumentation");
									getLog().debug(kModule, "Unexpecte error when executing export instrumentation", t);
									callback.close();
								}
							}			
							public void IExecutableItem_executionAborted() {
								callback.close();
							}

							public boolean IExecutableItem_shouldStillExecute() {
								return !callback.isClosed();
							}
						});
					}
				}.execute(callback);
			}


			/**
			 * Delivers the guarded status result, so a busy agent answers 115.
			 */
			public Callback getDynamicInstrumentationStatus(
					final DynamicInstrumentationNotification callback) throws ConnectionException {
				String description = getPerformanceDescription("getDynamicInstrumentationStatus");
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getDynamicInstrumentationStatus());
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the database groups merged with the static group file.
			 */
			public Callback getGroups(final GroupInstrumentationInfoNotification callback) throws ConnectionException {
				String description = getPerformanceDescription("getGroups");
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getGroups());
					}
					
				}.execute(callback);
			}

			public Callback getInstrumentationInfo(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern) throws ConnectionException {
				String description = getPerformanceDescription("getInstrumentationInfo", methodPattern, classPattern);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getInstrumentationInfo(methodPattern, classPattern));
					}
					
				}.execute(callback);
			}

				/**
				 * Delivers the status 0 scaffold; groupName is only used in the performance
				 * description.
				 */
				public Callback getInstrumentationInfo(
						final InstrumentationInfoNotification callback, final String groupName) throws ConnectionException {
					String description = getPerformanceDescription("getInstrumentationInfo", groupName);
					return new ExecuteWithCallback(description) {

						protected void execute(IDynamicInstrumentationListener listener) {
							listener.deliverResult(getInstrumentationInfo(groupName));
						}
						
					}.execute(callback);
				

			}

				/**
				 * Delivers the status 0 scaffold without any lookup.
				 */
				public Callback getInstrumentationInfo(
						final InstrumentationInfoNotification callback) throws ConnectionException {
					String description = getPerformanceDescription("getInstrumentationInfo");
					return new ExecuteWithCallback(description) {

						protected void execute(IDynamicInstrumentationListener listener) {
							listener.deliverResult(getInstrumentationInfo());
						}
						
					}.execute(callback);
				}


			/**
			 * Delivers the instrumentation the service reports for a null label.
			 */
			public Callback getLabelInstrumentationInfo(
					final InstrumentationInfoNotification callback) throws ConnectionException {
				String description = getPerformanceDescription("getLabelInstrumentationInfo");
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getLabelInstrumentationInfo());
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers one label's instrumentation, or 114 for a null or empty label.
			 */
			public Callback getLabelInstrumentationInfo(
					final InstrumentationInfoNotification callback,
					final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("getLabelInstrumentationInfo", labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getLabelInstrumentationInfo(labelName));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the filtered calls made by the resolved method.
			 */
			public Callback getMethodCalls(final MethodCallsNotification callback,
					final String methodPattern, final String classPattern)	throws ConnectionException {
				String description = getPerformanceDescription("getMethodCalls", methodPattern, classPattern);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getMethodCalls(methodPattern, classPattern));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the calls recorded for the resource name.
			 */
			public Callback getMethodCalls(
					final MethodCallsNotification callback, final String resourceName) throws ConnectionException {
				String description = getPerformanceDescription("getMethodCalls", resourceName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getMethodCalls(resourceName));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the reduced class and method pairs.
			 */
			public Callback getMethods(final DynamicInstrumentationNotification callback,
					final String classPattern) throws ConnectionException {
				String description = getPerformanceDescription("getMethods", classPattern);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getMethods(classPattern));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the sorted packages or assemblies.
			 */
			public Callback getPackagesOrAssemblies(	final DynamicInstrumentationNotification callback)	throws ConnectionException {
				String description = getPerformanceDescription("getPackagesOrAssemblies");
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(getPackagesOrAssemblies());
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the result of making the label permanent after the pbd rewrite.
			 */
			public Callback makePermanent(
					final InstrumentationInfoNotification callback,
					final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("makePermanent", labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(makePermanent(labelName));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the five-value removal result after the pbd rewrite.
			 */
			public Callback removeInstrumentation(
					final InstrumentationInfoNotification callback,
					final String methodPattern, final String classPattern,
					final String resourceName, final String tracerType,
					final String groupName) throws ConnectionException {
				String description = getPerformanceDescription("removeInstrumentation",methodPattern, classPattern, resourceName,
						tracerType, groupName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(removeInstrumentation(methodPattern, classPattern, resourceName, tracerType, groupName));
					}
					
				}.execute(callback);
			}


			/**
			 * Delivers the label removal result; this path refuses to run while the transformer
			 * reports busy.
			 */
			public Callback removeInstrumentation(
					final InstrumentationInfoNotification callback, final String labelName) throws ConnectionException {
				String description = getPerformanceDescription("removeInstrumentation", labelName);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(removeInstrumentation(labelName));
					}
					
				}.execute(callback);
			}


			/**
			 * Same steps as saveGroups: permanent group directives first, then the pbd rewrite,
			 * delivered through the notification.
			 */
			public Callback saveGroups(final GroupInstrumentationInfoNotification callback) throws ConnectionException {
				String description = getPerformanceDescription("saveGroups");
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						listener.deliverResult(synchronizePermanentResult(getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
							public DynamicInstrumentationResult execute() {
								return getDynamicInstrumentationService().makePermanentGroupDirectives();
							}
						}))));
					}
				}.execute(callback);
			}


			/**
			 * Single group toggle with status 2; isEnabled must not be null because its text is
			 * read for the performance description before anything else runs.
			 */
			public Callback setGroupEnabledStatus(
					final GroupInstrumentationInfoNotification callback,
					final String groupName, final Boolean isEnabled) throws ConnectionException {
				String description = getPerformanceDescription("setGroupEnabledStatus", groupName, isEnabled.toString());
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						GroupInstrumentationInfoResult result = synchronizePermanentResult(getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
							public DynamicInstrumentationResult execute() {
								return executeSetGroupDirective(groupName, isEnabled, 2);
							}
						})));
						
						listener.deliverResult(result);
					}
				
				}.execute(callback);
			}


			/**
			 * Applies each map entry as its own guarded call that accepts an unknown transformer
			 * status, using setGroupDirectiveWithoutBusy, merging static information without
			 * adding groups and rewriting pbd files. One result is delivered per entry in the
			 * map's iteration order, only the last flagged as last; an empty map delivers nothing.
			 */
			public Callback setGroupEnabledStatus(
					final GroupInstrumentationInfoNotification callback,
					final Map groupNamesWithStatus) throws ConnectionException {
				String description = getPerformanceDescription("setGroupEnabledStatus", groupNamesWithStatus);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						for(Iterator i = groupNamesWithStatus.entrySet().iterator(); i.hasNext();){
							@SuppressWarnings("hiding")
							Map.Entry e=(Map.Entry) i.next();
							final String groupName = (String) e.getKey();
							final Boolean isEnabled = (Boolean) e.getValue();
						GroupInstrumentationInfoResult result = synchronizePermanentResult(getGroupInstrumentationInfoResult(	checkAndExecute(new ExecuteInstrumentation() {
							public DynamicInstrumentationResult execute() {
								GroupInstrumentationInfoResult result = getDynamicInstrumentationService().setGroupDirectiveWithoutBusy(groupName, isEnabled, 2);
								updateWithStaticInformation(result, false);
								return result;
							}
						},true,false)));
						if(i.hasNext()) {
							result.setLastResult(Boolean.FALSE);
						} else {
							result.setLastResult(Boolean.TRUE);
						}
						listener.deliverResult(result);
					}
					}
				}.execute(callback);
				
			}

			/**
			 * Package-level access to the bean's post office.
			 */
			PostOffice getMyPostOffice() {
				return getPostOffice();
			}

			/**
			 * Maps caller condition and inheritance to the directive type handed to the service:
			 * both give 5, condition only 4, inheritance only 3, neither 0; the initial -1 is
			 * always overwritten.
			 */
			private int getDirectiveType(boolean isConditional, boolean isInheriting) {
				int tracerDirectiveType=-1;
				if(isConditional) {
					if(isInheriting) {
						tracerDirectiveType = 5;
					} else {
						tracerDirectiveType = 4;
					}
				} else if(isInheriting){
								tracerDirectiveType = 3;
				} else {
								tracerDirectiveType = 0;
				}
				return tracerDirectiveType;
			}
			

			/**
			 * Exports each label in turn on the calling thread rather than the async queue,
			 * logging and skipping a label that throws, and closes the callback once all labels
			 * are done.
			 */
			public Callback exportInstrumentation(
					final DynamicDirectivesNotification callback, final List labels) throws ConnectionException {
				String description = getPerformanceDescription("exportInstrumentation", labels);
				return new ExecuteWithCallback(description) {

					protected void execute(final IDynamicInstrumentationListener listener) {
						for(final Iterator i = labels.iterator();i.hasNext();) {
							IDynamicInstrumentationListener myListener = new IDynamicInstrumentationListener() {
								
								/* (non-Javadoc)
								 * @see com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener#deliverResult(com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult)
								 */
								public void deliverResult(DynamicInstrumentationResult result) {
									// The iterator has already moved past the label being
									// exported, so results delivered during that export are marked
									// not last while later labels remain; for labels a and b, a's
									// results are marked not last and b's keep their own flag.
									if(result != null && i.hasNext()) {
										result.setLastResult(Boolean.FALSE);
									}
									listener.deliverResult(result);
								}
							};
							final String labelName = (String) i.next();
							try {
								exportInstrumentation(myListener, labelName);
							} catch(Throwable t) {
								getLog().error(kModule, "Unexpected error when executing export instrumentation");
								getLog().debug(kModule, "Unexpected error when executing export instrumentation", t);
							}
						}
						callback.close();
					}
				}.execute(callback);
			}


			/* (non-Javadoc)
			 * @see com.dorratra.introscope.agent.beans.AAgentRemoteBean#setAgent(com.dorratra.introscope.agent.IAgent)
			 */
			public void setAgent(IAgent agent) {
				// The first bean to receive an agent creates and starts the shared heartbeat used
				// for temporary rollbacks; later beans reuse it because the field is static.
				super.setAgent(agent);
				if(kTempInstrumentationHeartbeat == null) {
					kTempInstrumentationHeartbeat = new IntervalHeartbeat(
							"Temp Instrumentation Queue"
							, getAgent().IAgent_getAgentThreadFactory()
							, getAgent().IAgent_getModuleFeedback()
							, getAgent().IAgent_getStringLocalizer()
							);
					kTempInstrumentationHeartbeat.start();
				}
			}

			/**
			 * Removes each label with busy status accepted and delivers one result per label,
			 * flagging only the final one as last; an empty list delivers nothing.
			 */
			public Callback removeInstrumentation(
					final InstrumentationInfoNotification callback,
					final List labels2) throws ConnectionException {
				String description = getPerformanceDescription("removeInstrumentation", labels2);
				return new ExecuteWithCallback(description) {

					protected void execute(IDynamicInstrumentationListener listener) {
						for(Iterator i = labels2.iterator();i.hasNext();) {
							final String labelName = (String) i.next();
							InstrumentationInfoResult r = removeInstrumentation(labelName,true);
							if(i.hasNext()) {
							r.setLastResult(Boolean.FALSE);
						} else {
							r.setLastResult(Boolean.TRUE);
						}
							listener.deliverResult(r);
					}
				}
				}.execute(callback);
			}

			/**
			 * Sets the group directive, then overlays static group settings without adding groups
			 * the result does not already contain.
			 */
			private GroupInstrumentationInfoResult executeSetGroupDirective(final String groupName, boolean isEnabled, final int status) {
				GroupInstrumentationInfoResult result = getDynamicInstrumentationService().setGroupDirective(groupName, isEnabled, status);
				updateWithStaticInformation(result, false);
				return result;
			}
			
			/**
			 * Each overload returns null when timing is off, so no description text is built;
			 * otherwise it packs its arguments into an array for the formatter at the end.
			 */
			private static final String getPerformanceDescription(String operation) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{});
				} else {
					return null;
				}
			}
			private static final String getPerformanceDescription(String operation, String arg1) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1});
				} else {
					return null;
				}
			}
			private static final String getPerformanceDescription(String operation, Map arg1) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new Object[]{arg1.entrySet().toArray()});
				} else {
					return null;
				}
			}
			private static final String getPerformanceDescription(String operation, List arg1) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new Object[]{arg1.toArray()});
				} else {
					return null;
				}
			}
			private static final String getPerformanceDescription(String operation, String arg1, String arg2) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2});
				} else {
					return null;
				}
			}			
			private static final String getPerformanceDescription(String operation, String arg1, String arg2, String arg3) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2,arg3});
				} else {
					return null;
				}
			}	
			private String getPerformanceDescription(String operation, String arg1, String arg2, String arg3, String arg4, String arg5) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2,arg3,arg4,arg5});
				} else {
					return null;
				}
			}
			private String getPerformanceDescription(String operation, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2,arg3,arg4,arg5,arg6});
				} else {
					return null;
				}
			}
			private String getPerformanceDescription(String operation, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2,arg3,arg4,arg5,arg6,arg7});
				} else {
					return null;
				}
			}
			private String getPerformanceDescription(String operation, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
				if(fIsPerformanceDebugEnabled) {
					return getPerformanceDescription(operation, new String[]{arg1,arg2,arg3,arg4,arg5,arg6,arg7,arg8});
				} else {
					return null;
				}
			}
			/**
			 * Formats "op(a, b, c)": every element but the last is followed by ", " and the last
			 * by ")". Example: ("getMethods", {"demo.app"}) gives "getMethods(demo.app)", and an
			 * empty array gives "getMethods()"; null elements print as "null".
			 */
			private static String getPerformanceDescription(String operation, Object[] strings) {
				StringBuffer sb = new StringBuffer(2*1024);
				sb.append(operation)
				  .append("(");
				for(int i=0; i < strings.length -1; i++) {
					sb.append(strings[i])
					  .append(", ");
				}
				if(strings.length >=1 ) {
					sb.append(strings[strings.length -1])
					  .append(")");
				} else {
					sb.append(")");
				}
				return sb.toString();
			}


			
			/**
			 * Lazily filled Class caches shared by every instance; filled without synchronization,
			 * which at worst repeats a lookup.
			 */
			static Class iCallbackClass;
			static Class agentDynamicInstrumentationServiceWithCallbacksClass;

			static Class beanClass;
			static Class dynamicInstrumentationServiceClass;
			static Class groupInstrumentationServiceClass;
			static Class baseDINotificationClass;

			/**
			 * Turns ClassNotFoundException into NoClassDefFoundError with the original as cause,
			 * so the lazy getters can be used inside expressions without a checked exception.
			 */
			static Class classForName(String className) {
				try {
					return Class.forName(className);
				} catch(ClassNotFoundException e) {
					throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
				}
			}
}
