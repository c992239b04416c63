/*
 * Resolves the owning application or business-transaction-component name for a servlet invocation.
 * It pushes the matching owner onto the name helper's cross-process state so outgoing calls carry
 * it, along with the agent's host, process and agent triplet. ITracer_startTrace stores the name
 * at the tracer's index and pushes. ITracer_finishTrace reads that stored name back and pops, so
 * each start needs its matching finish. During AppMap replay, replay_startTrace and
 * replay_finishTrace push and pop owners on the helper's own stack, flagging invocations whose
 * owner differs from the parent. The tracer shuts off when the ownerType parameter is absent or
 * unknown, or when construction fails.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory, IOSGiClassPlugin, IAppMapReplayerTracer, CrossCorrelationStringParameterProvider {
    
    private static final String kName = "hc2.AppMapApplicationNameTracer";
	private static final com.dorratra.util.feedback.Module kModule = new Module(kName);
	public static final String kNewAppMapNameKey = "AppMap.NewName";
	private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";
    
    /**
     * A single instance field: each start overwrites it, and the following finish or replay finish
     * reads it to decide whether to act.
     */
    protected boolean fTracingEnabled;
    private boolean fIsShutoff = false;
    private String fOwnerType; //Application or BusinessTransactionComponent
    private String fEncoding;
    
	private IAppMapNameHelper fNameHelper = null;
	/**
	 * True only when the configured custom formatter is AppMapApplicationNameFormatter. The name
	 * can then be computed through its static method without going through the formatter.
	 */
	private boolean canUseStaticNameFormatter = false;
    
	public AppMapApplicationNameTracer() {
		
	}

	public AppMapApplicationNameTracer(IAgent   agent,
							  AttributeListing      rawProperties,
							  ProbeIdentification   probeIdentification,
							  Object tracedMethodHook) 
	{
		super(agent, rawProperties, probeIdentification, tracedMethodHook);
		try {
			fOwnerType = getParameter("ownerType");
			// For example, ownerType "Application" or "BusinessTransactionComponent" keeps the
			// tracer on, while "Foo" or no parameter shuts it off.
			fIsShutoff = (fOwnerType == null ||
						 !("Application".equals(fOwnerType) ||
						 "BusinessTransactionComponent".equals(fOwnerType)));
			fEncoding = getAgent().IAgent_getIndexedProperties().getProperty( kCharEncodingPropKey );
			fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), fOwnerType);
		} catch (Throwable t) {
			getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
			getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
			this.fIsShutoff = true;
		}
		if(fIsShutoff){
			getAgent().IAgent_getModuleFeedback().warn("Tracer "+this.getNameParameter()+" cannot execute because of wrong owner type parameter "+fOwnerType);
		} else {
			//Inline the name formatting
			INameFormatter formatter = getCustomNameFormatter();
			if (formatter!=null && formatter instanceof AppMapApplicationNameFormatter) {
				this.canUseStaticNameFormatter=true;
			}
		}
	}

	/**
	 * Pops the owner pushed for cross process support in startTrace.
	 */
    @Override
    public void ITracer_finishTrace(int indexIntoTracerArray, InvocationData invocation) {
		// This relies on the value written by the preceding start. While it is true, fIsShutoff is
		// false, so fOwnerType is non-null for the check below.
		if ( !fTracingEnabled ) return;
		if ( !isCrossProcessSupportRequired() ) return;

		// This is the name the start call stored at this index. A null name means start pushed no
		// owner, so nothing is popped.
		String rawName = invocation.getComponentNameAt(indexIntoTracerArray);
		if (rawName != null) {
			IAppMapOwner owner = getNameHelper().getOwnerFromData(rawName, invocation, false);
			getNameHelper().popCurrentOwnerNameForCrossProcess(invocation.getSharedCrossProcessData(), owner);
		}
    	
    }
    
	protected boolean isCrossProcessSupportRequired() {
		// Cross-process work is needed either service-wide or always for business transaction
		// components.
		return AppMapService.isCrossProcessSupportRequired() || fOwnerType.equals("BusinessTransactionComponent");
	}
    
    protected IAppMapNameHelper getNameHelper() {
    	return fNameHelper;
    }

    /**
     * Resolves the application name and pushes its owner for cross process support.
     */
    public void ITracer_startTrace(int indexIntoTracerArray, InvocationData invocation) {
    	// Recomputed on each start, so the AppMap service starting or being disabled takes effect
    	// from the next call.
    	fTracingEnabled = !ITracerFactory_isShutoff();
    	if (!fTracingEnabled) return;
    	if (!isCrossProcessSupportRequired()) return;
    	if (invocation.isTransactionAborted()) return;
		// Servlet support is attached here only when the invocation has none and no front boundary
		// exists to supply it.
		if (!invocation.hasServletSupport()) {
			if(!invocation.hasFrontBoundary()){
				HttpServletTracer.setServletSupport(fEncoding, getAgent(), invocation);
			}
		}

		// Makes sure the cross-process cache exists before getSharedCrossProcessData is read
		// below.
		invocation.ensureCrossProcessCache();
		
		String name = canUseStaticNameFormatter ? AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(), invocation) : super.formatParameterizedName(invocation);
		// The configured applicationName may also be null. Then a null component name is stored
		// and no owner is pushed, but the triplet is still pushed.
		if (name == null) {
			// fall back to the configured application name
			name=getParameter("applicationName");
		}
		invocation.setComponentNameAt(name, indexIntoTracerArray);
		SharedCrossProcessData cache = invocation.getSharedCrossProcessData();
		if (name != null) {
			IAppMapOwner owner = getNameHelper().getOwnerFromData(name, invocation, true);
			getNameHelper().pushCurrentOwnerNameForCrossProcess(cache, owner);
		}
		pushAgentTriplet(getAgent(), cache);
    }
    
	public static void pushAgentTriplet(IAgent agent, SharedCrossProcessData cache) {
		String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
		// Calling host, process and agent are set only for a triplet of exactly three entries; any
		// other length leaves them unset.
		if (triplet.length==3) {
			AppMapCrossProcessHelper.setCallingHost(cache, triplet[0]);
			AppMapCrossProcessHelper.setCallingProcess(cache, triplet[1]);
			AppMapCrossProcessHelper.setCallingAgent(cache, triplet[2]);
		}
	}
    
    protected IAppMapOwner getOwner(InvocationData invocation) {
		// The owner derived from the invocation takes priority. The configured applicationName is
		// tried only when that owner is the null instance, and null is returned when neither
		// yields a real owner.
		IAppMapOwner owner = getOwnerFromInvocationObject(invocation);
		if (!(owner.isNullInstance())) return owner;
		
		owner = getOwnerFromConfiguration();
		if (owner!=null && !owner.isNullInstance()) return owner;
		
		return null;
    }
    
    protected IAppMapOwner getOwnerFromInvocationObject(InvocationData invocation) {
		String rawName = super.formatParameterizedName(invocation);
		if (rawName!=null) {
			IAppMapOwner owner = getNameHelper().getOwnerFromData(rawName, invocation, true);
			return owner;
		}
		return getNameHelper().getNullOwner();
    }
    
    protected IAppMapOwner getOwnerFromConfiguration() {
    	String rawName = getParameter("applicationName");
    	if (rawName!=null) {
    		// No invocation is available for a configured name, so null is passed in its place.
    		IAppMapOwner  owner = getNameHelper().getOwnerFromData(rawName,null,true);
			return owner;
		}
		return getNameHelper().getNullOwner();
	}
    
    protected IAppMapOwner getOwnerFromParent() {
    	IAppMapOwner parentName = getNameHelper().peekCurrentOwnerName();
		return parentName;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

    public boolean ITracerFactory_isShutoff() {
		return fIsShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();
	}

    public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener metricNameFormatListener) {
		//this tracer is not dependant on the metricNameFormatter
	}

    static Class pluginClass;
    public Class getPluginClass() {
		if (pluginClass == null) {
			pluginClass = classForName("com.dorratra.introscope.appmap.agent.trace.hc2.AppMapApplicationNameTracer");
		}
		return pluginClass;
	}
    public String getName(){
        return getPluginClass().getName();
    }

	public void replay_crossProcess(InvocationData invocation, SharedCrossProcessData cache) {
		if(!AppMapService.isRequiresReplayedAtCrossProcessExit()) return;
		// Uses the same name resolution and applicationName fallback as ITracer_startTrace, but
		// pushes regardless of whether the name is null.
		String name = canUseStaticNameFormatter ? AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(), invocation) : super.formatParameterizedName(invocation);
		if (name == null) {
			// fall back to the configured application name
			name=getParameter("applicationName");
		}
		IAppMapOwner owner = getNameHelper().getOwnerFromData(name, invocation, true);
		getNameHelper().pushCurrentOwnerNameForCrossProcess(invocation.getSharedCrossProcessData(), owner);
		/*  note that we did the cross process work as part of this tracer.
		 */		
		VirtualStack.TransactionCache transactionCache = VirtualStack.getTransactionCache();
		// Records in the transaction cache that the lazy AppMap name check has been done for this
		// transaction.
		transactionCache.fHasAlreadyCheckedAppMapLazyName = true;
	}

	public boolean replay_startTrace(int indexIntoTracerArray, InvocationData invocation, IAppMapStack stack) {
    	fTracingEnabled = !ITracerFactory_isShutoff();
    	if (!fTracingEnabled) return true;
		// The parent is read before this call's owner is pushed, so the comparison below sees the
		// enclosing owner.
		IAppMapOwner parentName = getNameHelper().peekCurrentOwnerName();
		
		IAppMapOwner name = getOwner(invocation);
		if (name != null) {
			//See if the name is a new AppMap
			if (parentName==null || !(parentName.equals(name))) {
				invocation.put(kNewAppMapNameKey, Boolean.TRUE);
			}
			// A null cache targets the helper's own owner stack rather than cross-process data.
			getNameHelper().pushCurrentOwnerName(null,name);
		}
		return true;
    }
    
    
	public boolean replay_finishTrace(int indexIntoTracerArray, InvocationData invocation, IAppMapStack stack) {
		if ( !fTracingEnabled ) return true;
		// replay_startTrace pushes nothing when no owner is found, so there is nothing to pop.
		if (getOwner(invocation) == null) return true;
		getNameHelper().popCurrentOwnerName(null);
		return true;
    }

   // unless the owner is an application, acts only on class.bt and method.bt stacks
	public boolean actsOnStack(IStackType stackType) {
		
		// Application owners act on every stack type; other owner types act only on the two BT
		// stack types below.
		if (fOwnerType.equals("Application"))
			return true;
		
		return stackType == AppMapService.kStackTypeClassBT || stackType == AppMapService.kStackTypeClassMethodBT;
	}


	@Override
	public boolean replay_shutdown(int index, InvocationData invocation,IAppMapStack stack) {
		// Clears the helper's owner state at replay shutdown and reports whether the reset
		// succeeded.
		return getNameHelper().reset();
	}


	/**
	 * This tracer is related to AppMap and will be run with AppMap post processing agent
	 */
	public boolean isAppMapNameTracer() {
		return true;
	}

	@Override
	public boolean canCacheInvocationData() {
		return true;
	}
	
	@Override
	public boolean canCacheTracerInstances() {
		// Only invocation data may be cached; tracer instances and component names are marked as
		// not cacheable, and the name is recomputed on each start.
		return false;
	}
	
	@Override
	public boolean canCacheComponentNames() {
		return false;
	}

	public String getParam(String key) {
		return null;
    }
}
