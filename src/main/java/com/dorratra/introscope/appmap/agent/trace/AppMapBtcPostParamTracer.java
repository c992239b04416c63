/*
 * At the end of a traced call, checks whether the owner on the name helper's stack is a delayed
 * (temporary) one and, if so, pops it and pushes the owner resolved from the invocation data in
 * its place. ITracer_startTrace stores the shutoff result in a field that ITracer_finishTrace
 * reads, so startTrace must run first for an invocation. The name helper is created on first use
 * for the "BusinessTransactionComponent" owner type. The cross-process data cache passed to pop
 * and push comes from ComponentTracer.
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
 * This tracer handles the ending of the BTC.
 * Currently there are no parameters for this type of tracer.
 */

public
class AppMapBtcPostParamTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin
{
    private static final String kName = "AppMapBtcPostParamTracer";
    private static final Module kModule = new Module (kName);
    
    /**
     * Recomputed by every ITracer_startTrace. It starts false, so ITracer_finishTrace does nothing
     * until a startTrace has found the tracer active.
     */
    private boolean fTracingEnabled;
    private boolean fIsShutoff = false; 

    private static final String kOwnerType = "BusinessTransactionComponent";
    
   
    /**
     * Stays null until getNameHelper first needs it, then is reused for later calls.
     */
    private IAppMapNameHelper fNameHelper = null;
    
    public AppMapBtcPostParamTracer() {
      
    }
    
    public 
    AppMapBtcPostParamTracer
    (final IAgent agent,
     final AttributeListing parameters, 
     final ProbeIdentification probe,
     final Object sampleTracedObject
    )
    {
        super(agent, parameters, probe, sampleTracedObject);
        
    }

   
    public void
    ITracer_finishTrace
    (
     final int tracerIndex,
     final InvocationData data
    )
    {
        if (!fTracingEnabled) return;        
        final IBlameStack stack = data.getStack (getComponentTracer(), true);
        // A sampled-out invocation leaves the owner stack untouched.
        if (getComponentTracer().getSamplingSkipFlag (stack))
        {
            return;
        }
        
        final IAppMapOwner owner = getNameHelper().peekCurrentOwnerName (); 
       // Only a delayed owner is replaced. A final owner, or an empty stack (null), is left as it
       // is.
       if ( owner != null && owner.isDelayedInstance() )
       //We have a non final (delayed) name on the stack. 
       { 
         final SharedCrossProcessData cache = getSharedProcessDataCache ( );
         // The temporary name is popped before the real owner is resolved. If no real owner comes
         // back, the stack ends one entry shorter rather than keeping the temporary name.
         getNameHelper().popCurrentOwnerName(cache);
         //After Btc traversal we resolve the new owner from the data object
         //the owner from stack is just temporary name.
         IAppMapOwner ownerFromData = getNameHelper().getOwnerFromData (null, data, false);
         // A null or null-instance owner is not pushed, so only a resolved owner replaces the
         // popped one.
         if (ownerFromData != null && !ownerFromData.isNullInstance())
         {
           //replace the temporary owner with the one resolved from the data
           getNameHelper().pushCurrentOwnerName(cache, ownerFromData );
         }
       }
    }
    
    private IAppMapNameHelper
    getNameHelper
    (
    )
    {
        if (null == fNameHelper)
        {
            fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), kOwnerType);
        }
        return fNameHelper;
    }
    
    public void
    ITracer_startTrace
    (
     final int tracerIndex,
     final InvocationData data
    )
    {
        fTracingEnabled = !ITracerFactory_isShutoff();
    }
    
    public ReentrancyLevel
    ITracerFactory_getReentrancyLevel
    (
    )
    {
        return ReentrancyLevel.kNone;
    }

    public boolean
    ITracerFactory_isShutoff
    (
    )
    {
        // Any one condition shuts the tracer off: the local flag, the AppMap service not having
        // started, or AppMap being disabled.
        return fIsShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();
    }

    public void
    ITracerFactory_addMetricNameFormatListener
    (
     final IMetricNameFormatListener metricNameFormatListener
    )
    {
    }
    
    
    protected static SharedCrossProcessData
    getSharedProcessDataCache
    (
    )
    {
        return ComponentTracer.staticGetCrossProcessDataCache();
    }

	public Class getPluginClass()
	{
		return AppMapBtcPostParamTracer.class;
	}

	public String getName()
	{
		return AppMapBtcPostParamTracer.class.getName();
	}

}
