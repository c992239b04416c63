/*
 * Tracks which AppMap owner, an application or a business transaction component, an invocation
 * runs under. Start resolves an owner from the invocation's formatted name or the applicationName
 * parameter and pushes it, together with the shared cross-process data, through a name helper
 * chosen by the ownerType parameter. Finish pops it again, and only when getOwner resolves an
 * owner, which keeps each pop matched to the push in start. A skip flag kept on the component
 * tracer's blame stack lets sampling bypass top-level invocations until the sampling tracer's
 * finish clears it.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer for AppMap application names.
 *
 */
public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin {

    private static final String kName = "AppMapApplicationNameTracer";
	private static final Module kModule = new Module(kName);

    /** Set within the invocation data when a new owner is pushed.
     */
    public static final String kNewAppMapNameKey = "AppMap.NewName";

    /**
     * Recomputed on every start and read by finish, so finish does nothing when start found the
     * tracer shut off.
     */
    private boolean fTracingEnabled;
    /** Set when this tracer cannot run with its configuration.
     */
	private boolean fIsShutoff = false;
	/**
	 * Taken from the ownerType parameter; it decides whether the tracer runs and which name helper
	 * the factory returns.
	 */
	private String fOwnerType;

    public AppMapApplicationNameTracer() {
    }

    public AppMapApplicationNameTracer(IAgent theAgent, AttributeListing theParameters,
            ProbeIdentification probe,
            Object makeNoticeLater) {
        super(theAgent, theParameters, probe, makeNoticeLater);
        fOwnerType = getParameter("ownerType");
        // Only two values keep the tracer on, for example "Application" passes while a missing
        // parameter or "Foo" shuts it off and triggers the warning below.
        fIsShutoff = (fOwnerType == null) || !("Application".equals(fOwnerType) || "BusinessTransactionComponent".equals(fOwnerType));
        if (!fIsShutoff) {
            try {
                fIsShutoff = false;
            } catch (Throwable t) {
            	getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
				getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
                fIsShutoff = true;
            }
        }
        if (fIsShutoff) {
            getAgent().IAgent_getModuleFeedback().warn("Tracer " + getNameParameter()+ " cannot execute because of wrong owner type parameter " + fOwnerType);
        }

    }

    public void ITracer_finishTrace(int theTracerIndex, InvocationData invocationData) {
        if (!fTracingEnabled) {
            return;
        }
        // The same blame stack that start uses, so the skip flag set there is visible here.
        IBlameStack myStack = invocationData.getStack(getComponentTracer(), true);
        if (getComponentTracer().getSamplingSkipFlag(myStack)) {
            // Only the tracer that start registered as the sampling tracer clears the flag. Nested
            // tracers inside a skipped sample therefore keep returning early until that outer
            // invocation finishes.
            if (invocationData.getSamplingTracer() == theTracerIndex) {
                // we are popping the sampling one out
                getComponentTracer().setSamplingSkipFlag(myStack, false);
            }
            return;
        }

        // Start pushes nothing when no owner is found, so there is nothing to pop.
        if (getOwner(invocationData) == null) {
            return;
        }
        // Uses the same static cache as the push in start, so the helper pops from the state it
        // pushed to.
        SharedCrossProcessData cache = getSharedProcessDataCache();
        getNameHelper().popCurrentOwnerName(cache);
    }

    /**
     * Created lazily on first use and then reused for the life of this tracer instance.
     */
    private IAppMapNameHelper fNameHelper = null;

    private IAppMapNameHelper getNameHelper() {
        if (fNameHelper == null) {
            fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), fOwnerType);
        }
        return fNameHelper;
    }

    public void ITracer_startTrace(int theTracerIndex, InvocationData invocationData) {
        // Evaluated per call because shutoff also depends on the AppMap service being started and
        // enabled, not only on the constructor's check.
        fTracingEnabled = !ITracerFactory_isShutoff();
        if (!fTracingEnabled) {
            return;
        }

        IBlameStack myStack = invocationData.getStack(getComponentTracer(), true);
        if (getComponentTracer().getSamplingSkipFlag(myStack)) {
            return;
        }

        // A null owner means no enclosing owner is active, and only then can this invocation be
        // chosen for sampling and skipped.
        IAppMapOwner currentOwner = getNameHelper().peekCurrentOwnerName();
        if (currentOwner == null) {
            if (getComponentTracer().setSamplingTracer(invocationData, theTracerIndex)) {
                if (getComponentTracer().checkSamplingCounter()) {
                    getComponentTracer().setSamplingSkipFlag(myStack, true);
                    return;
                }
            }
        }

        IAppMapOwner owner = getOwner(invocationData);
        if (owner != null) {
            // For example, if the enclosing owner is A and A is resolved again, no marker is set
            // but A is still pushed, so the unconditional pop in finish stays balanced.
            if ((currentOwner == null) || !currentOwner.equals(owner)) {
                // mark that a new owner starts here
                invocationData.put(kNewAppMapNameKey, Boolean.TRUE);
            }
        	SharedCrossProcessData cache = getSharedProcessDataCache();
        	getNameHelper().pushCurrentOwnerName(cache, owner);
        }
    }

    /**
     * Get the resolved owner, from the invocation data or else from the configuration.
     * @param data the relevant invocation data
     * @return the owner, or null if none was found
     */
    protected IAppMapOwner getOwner(InvocationData data) {
        // The invocation's formatted name wins. A null-instance result means none was found there,
        // so the configured name is tried next.
        IAppMapOwner owner = getOwnerFromInvocationObject(data);
        // if this is not valid, we fall back on configuration
        if (!owner.isNullInstance()) {
            return owner;
        }
        owner = getOwnerFromConfiguration();
        // When neither source yields a real owner, null is returned and start pushes nothing.
        if ((owner != null) && !owner.isNullInstance()) {
            return owner;
        }
        return null;
    }

    /* (non-Javadoc)
     * Gets the owner from the invocation data.
     */
    protected IAppMapOwner getOwnerFromInvocationObject(InvocationData data) {
        // When the base class yields no formatted name, the helper's null owner is returned so
        // getOwner falls through to configuration.
        String nameFromData = super.formatParameterizedName(data);
        if (nameFromData != null) {
            IAppMapOwner owner = getNameHelper().getOwnerFromData(nameFromData, data, true);
            return owner;
        }
        return getNameHelper().getNullOwner();
    }

    /* (non-Javadoc)
     * just checks the application name given in the configuration
     */
    protected IAppMapOwner getOwnerFromConfiguration() {
        String applicationName = getParameter("applicationName");
        if (applicationName != null) {
            // Passes no invocation data because the configured name is the same for every call.
            IAppMapOwner owner = getNameHelper().getOwnerFromData(applicationName, null, true);
            return owner;
        }
        return getNameHelper().getNullOwner();
    }

    /**
     * Reads the enclosing owner from the helper without changing its stack.
     */
    protected IAppMapOwner getOwnerFromParent() {
        IAppMapOwner owner = getNameHelper().peekCurrentOwnerName();
        return owner;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        // Combines the constructor's owner-type check with the current AppMap service state; any
        // one of the three shuts the tracer off.
        return fIsShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();
    }



	/**
	 * Listeners are not kept, so none are ever notified.
	 */
	public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener theListener) {
		// nothing to be done here
	}

    protected static SharedCrossProcessData getSharedProcessDataCache() {
        // One static cache from the component tracer, shared by push and pop.
        return ComponentTracer.staticGetCrossProcessDataCache();
    }

	public Class getPluginClass() {
		if (pluginClassCache == null) {
			pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer");
		}
		return pluginClassCache;
	}
	public String getName(){
     	 if (pluginClassCache == null) {
    			 pluginClassCache = loadClass("com.dorratra.introscope.appmap.agent.trace.AppMapApplicationNameTracer");
    	 }
    	 return pluginClassCache.getName();
	}
    /**
     * Static, so one cache is shared by all instances and is filled on the first getPluginClass or
     * getName call.
     */
    static Class pluginClassCache;

    /**
     * Wraps ClassNotFoundException in a NoClassDefFoundError with the original as cause.
     */
    static Class loadClass(String theClassName){
    	try {
    		return Class.forName(theClassName);
    	} catch (ClassNotFoundException ex){
    		throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    	}
    }
}
