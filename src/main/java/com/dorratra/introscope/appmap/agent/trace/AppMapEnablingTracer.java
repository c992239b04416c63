/*
 * Adds an application map component to the blame stack when a probed method starts and removes it
 * when the method finishes. When metrics are enabled, it also pushes and pops a per-thread map of
 * metric names. The full constructor reads the feedback channel, the oracle and the parameters,
 * and shuts the tracer off if any of this fails or no stack type matches nodeLevel and ownerType.
 * ITracer_startTrace stores the component name and a bit set of completed steps in InvocationData
 * at the tracer index. ITracer_finishTrace uses both to undo exactly those steps, and its finally
 * block pops whatever the normal path left behind. Because this one object is both factory and
 * tracer, that per-call state lives in InvocationData.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class AppMapEnablingTracer extends ABundledTracerFactory
        implements ITracer, IMetricNameFormatListener, IOSGiClassPlugin {
    private static final String kName = "AppMapEnablingTracer";
    private static final String kNoUrlFormatterResult = "None";
    private static final String kUrlFormatPlaceholder = "{url}";
    
    private static final Module kModule = new Module (kName);
    
    /**
     * Bits of the per-invocation transactional state. kAddedMetrics means a metric-name map was
     * pushed and still needs popping; kRemovedComponent means the map component was already
     * removed; 0 means nothing was done.
     */
    private static final int kNoOperationsPerformed = 0;
    private static final int kAddedMetrics = 1;
    private static final int kRemovedComponent = 2;
    
    /**
     * Recomputed at every ITracer_startTrace from ITracerFactory_isShutoff.
     */
    private boolean fTracingEnabled;
    
    private String fStackTypeHierarchyLevelString;
    private String fStackTypeOwnerTypeString;
    
    /**
     * Starts true, so an instance built by the no-argument constructor reports itself shut off.
     * The full constructor clears it only after the feedback channel and the oracle are obtained.
     */
    private boolean fShutoff = true;
    
    /**
     * The "nodeType" parameter. It is stored as each component's nodeType property and compared
     * with "Database" in DatabaseCallback.
     */
    private String fNodeType;
    
    private IAppMapDecisionSupportBean fOracle;
   
    /**
     * Refreshed in ITracer_startTrace so that trace messages, and the strings they build, are
     * produced only while trace output is on for this module.
     */
    private boolean fIsTraceEnabled = false;
    private IModuleFeedbackChannel fFeedback;
    
    // If this map component represents a backend, then the setting boundaryType 
    // will be set to the value Backend. This will cause fIsBackend to be true, and 
    // the check performed in startTrace will run to verify that we don't create redundant
    // map components.
    private static final String kBoundaryType = "boundaryType";
    private static final String kBoundaryTypeBackend = "Backend";
    /**
     * Final, so every constructor path, including the failed-initialization branch, assigns it
     * exactly once.
     */
    private final boolean fIsBackend;

    /**
     * Leaves fShutoff at true and fFeedback unset, so this instance counts as shut off.
     */
    public AppMapEnablingTracer() {
        fIsBackend = false;
    }
    
    public 
    AppMapEnablingTracer
    (
     final IAgent agent,
     final AttributeListing parameters, 
     final ProbeIdentification probe,
     final Object sampleTracedObject
    )
    {
        super(agent, parameters, probe, sampleTracedObject);
        // A failure to obtain the feedback channel or the oracle shuts the tracer off instead of
        // escaping the constructor.
        try 
        {
            fFeedback = agent.IAgent_getModuleFeedback();
            fOracle = AppMapService.getOracleInstance();
            fShutoff = false;
        } catch (final Throwable t) {
            // The nested try keeps a failure while logging from escaping the constructor too.
            try 
            {
                getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
                getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
            } catch (final Throwable t1) {
            }
            fShutoff = true;
        }
        
        if (!fShutoff)
        {
            fNodeType = getParameter ("nodeType");
            
            // Determine whether this map component represents a backend.
            final String boundaryType = getParameter (kBoundaryType);
            // Only the exact, case-sensitive value "Backend" marks a backend; null or any other
            // value does not.
            if (boundaryType != null && boundaryType.equals (kBoundaryTypeBackend))
            {
                fIsBackend = true;
            }
            else
            {
                fIsBackend = false;
            }
            
            // shut off if the stack type parameters are not correct
            fShutoff |= (null == getStackType());
        }
        else
        {
            fIsBackend = false;
        }
    }
    
    
    public  ITracer
    ITracerFactory_allocateTracer
    (
     final int tracerIndex,
     final InvocationData data
    )
    {
        // The factory hands out itself, which is why ITracerFactory_releaseTracer has nothing to
        // free.
        return this;
    }
    
    public final void
    ITracerFactory_releaseTracer
    (
     final int tracerIndex,
     final ITracer tracer
    )
    {
        // nothing needed.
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
        return fShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();
    }
    
    public void
    ITracer_finishTrace
    (
     final int tracerIndex,
     final InvocationData data
    )
    {

        // The name is stored only after ITracer_startTrace has added a component, so without a
        // name there is nothing to undo.
        final String component = data.getComponentNameAt (tracerIndex);
        
        if (null == component)
        {
            return;
        }
        
        // The component pop is performed before the metric pop.
        try
        {
            final IStackType stackType = getStackType();
            final IBlameStack stack = data.getStack (getComponentTracer(), true);
            
            // The callback carries this invocation's data so that removeMapComponent can have a
            // DatabaseConnection parameter added for database nodes.
            getComponentTracer().removeMapComponent ( stack 
                                                    , stackType
                                                    , component 
                                                    , new DatabaseCallback(data)
                                                    );
            // Record that the Map component was removed so that the cleanup
            // below doesn't pop it again.
            data.setAppMapTransactionalStateAt (data.getAppMapTransactionalStateAt (tracerIndex) | kRemovedComponent, tracerIndex);
            
            if (AppMapService.areMetricsEnabled())
            {
                if (fIsTraceEnabled)
                {
                    fFeedback.trace (kModule, new StringBuffer()
                            .append ("popping metrics for ")
                            .append (component)
                            .toString());
                }
                popMetricNamesMap(stackType);
                // Clearing the bit after a successful pop keeps the finally block from popping the
                // metric map a second time.
                data.setAppMapTransactionalStateAt (data.getAppMapTransactionalStateAt (tracerIndex) & ~kAddedMetrics, tracerIndex);
            }
        }
        catch (final ThreadDeath td)
        {
            throw td;
        }
        finally 
        {
            // Worked example: if removeMapComponent throws after startTrace pushed metrics, the
            // state is 1 (kAddedMetrics without kRemovedComponent), so both the metric pop and
            // popMapComponent run here. After a normal pass the state is 2, and neither runs.
            final int transactionState = data.getAppMapTransactionalStateAt (tracerIndex);
            if ((null != component) || (kNoOperationsPerformed != transactionState))
            {
                // Determine the remaining cleanup tasks based on the transactional state  
                boolean needToCleanMetrics = (kAddedMetrics == (transactionState & kAddedMetrics));
                boolean needToCleanComponent = (null != component) && (kRemovedComponent != (transactionState & kRemovedComponent));
               
                if (needToCleanMetrics || needToCleanComponent)
                {
                    // At least one cleanup task still needs to be performed, so get
                    // the stack type that will used in the following cleanup steps
                    final IStackType stackType = getStackType();
                    
                    if (needToCleanMetrics)
                    {
                        try
                        {
                            popMetricNamesMap (stackType);
                        }
                        catch (final ThreadDeath td)
                        {
                            throw td;
                        } 
                        catch (final Throwable t)
                        {
                            // an exception here is totally eaten
                            // otherwise there's a risk for the 
                            // original exception not being thrown
                        }
                    }
                    
                    if (needToCleanComponent)
                    {
                        final IBlameStack stack = data.getStack (getComponentTracer(), true);
                        // Fallback removal, used when removeMapComponent did not complete for this
                        // component.
                        getComponentTracer().popMapComponent (stack, stackType, component);
                    }
                }
            }
        }
    }

    public void
    ITracer_startTrace
    (
     final int tracerIndex,
     final InvocationData data
    )
    {
        // Reset first, so ITracer_finishTrace sees only the steps this invocation performs, even
        // when this method returns early below.
        data.setAppMapTransactionalStateAt (kNoOperationsPerformed, tracerIndex);
        
        fTracingEnabled = !ITracerFactory_isShutoff();
        
        if (!fTracingEnabled)
        {
            return;
        }

        final IBlameStack stack = data.getStack (getComponentTracer(), true);
        // A sampled-out invocation adds no component and no metrics, and leaves the state at 0.
        if (getComponentTracer().getSamplingSkipFlag (stack))
        {
            return;
        }

        // This MapComponent is neither a backend nor an intermediate node, and no
        // new name has been set for this invocation, so don't create it.
        if (!fIsBackend && !AppMapService.isIntermediateNodesEnabled()
            && (data.get ("AppMap.NewName") == null))
        {
            return;
        }

        // Must be set before getMapComponent and the checks below, which use it to decide whether
        // to emit trace messages.
        fIsTraceEnabled = getAgent().IAgent_getModuleFeedback().isTraceEnabled 
                            (kModule);
        final IStackType stackType = getStackType();

        final String component = getMapComponent (data);

        // Skip a backend component that is already the last map component on the
        // stack, so no duplicate map components are created.
        if (fIsBackend && (getComponentTracer().peekLastMapComponentWasMe (stack, stackType, component)))
        {
            if (fIsTraceEnabled)
            {   
                fFeedback.trace   
                ( kModule
                , new StringBuffer()
                         .append ("MapEnablingTracer(")
                         .append (getStackTypeOwnerTypeString())
                         .append ("): skipping component ")
                         .append (component)
                         .toString()
                );
            }
            return;
        }
        
        // Setup the Cross Process Data
        String[] triplet = getAgent ().IAgent_getHostProcessAgentTriplet();
        
        // The triplet is read as host, process and agent, in that order. Any other length leaves
        // the calling host, process and agent unset in the cross-process cache and only logs a
        // trace message.
        if (triplet.length != 3) {
        	if (fIsTraceEnabled)
            {	
                fFeedback.trace 
                (kModule, 
                        new StringBuffer()
                        .append ("MapEnablingTracer: ")
                        .append (
                        "error while accessing agent name. MapTracer may not run correctly for ")
                        .append (component)
                        .toString()
                );
            }
        }
        else {
        	
        	SharedCrossProcessData cache = getSharedProcessDataCache();
        	AppMapCrossProcessHelper.setCallingHost(cache, triplet[0]);
        	AppMapCrossProcessHelper.setCallingProcess(cache, triplet[1]);
        	AppMapCrossProcessHelper.setCallingAgent(cache, triplet[2]);
        }
        
        // Properties of the Map Component along w/ component name
        final HashMap params = new HashMap (3);       
        final String paramName = "OutgoingSeqNo";
        // The outgoing sequence id is added only when both the shared cache and its sequence id
        // exist. nodeType is always put, even when null.
        final String paramVal = fetchCurentOutgoingSeqId();
         
        if (paramVal != null)
        {
            params.put ( paramName, paramVal);
        }
        // Finally - get the actual type
        params.put ("nodeType", fNodeType);
       
        // Next - create the Map Component
        getComponentTracer().addMapComponent (stack, stackType, component, params);
        
        // Finally make sure that we store the NodeName so that we "pop" it later
		data.setComponentNameAt (component, tracerIndex);
		
        // The state bit is set only after the push returns, so a push that throws leaves nothing
        // for ITracer_finishTrace to pop. The component name is already stored at this point, so
        // the component is still removed.
        if (AppMapService.areMetricsEnabled())
        {
            // get map of metric names and push it
            final AUniqueCandidate candidate = getUniqueCandidateMetricSet(data, component);

            // the push is recorded in the transactional state so that
            // finishTrace pops it again
            pushMetricNamesMapNoCheckUniqueness( stackType
                                     , candidate);
            data.setAppMapTransactionalStateAt (data.getAppMapTransactionalStateAt (tracerIndex) | kAddedMetrics, tracerIndex);
        }
       
    }
    
    /**
     * Formats the "{url}" placeholder with the custom name formatter and this invocation's data.
     * Returns "None" when no formatter is configured.
     */
    private Object 
    getUrl
    (   
     final InvocationData data
    )
    {
        final INameFormatter f = getCustomNameFormatter();
        if (null != f)
        {
            final String statement = kUrlFormatPlaceholder;
            return f.INameFormatter_format(statement, data);
        }
        else
        {
            return kNoUrlFormatterResult;
        }
    }
    
    private AUniqueCandidate
    getUniqueCandidateMetricSet
    (
     final InvocationData data,
     final String component
    )
    {
        // Identifies the metric set by the component name, owner type, hierarchy level, and the
        // probed class, method and descriptor.
        final AUniqueCandidate candidate =
        AUniqueCandidate.getInstance ( component, getStackTypeOwnerTypeString(), getStackTypeHierarchyLevelString()
                                ,       
                                data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName(),
                                data.getProbeInformation().getProbeIdentification().getProbeMethodName(),
                                data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
        return candidate;                                    
    }

    /**
     * Lazily reads the "nodeLevel" parameter.
     */
    private String
    getStackTypeHierarchyLevelString
    (
    )
    {
        // Null also means "not read yet", so a missing parameter is read again on every call.
        if (null == fStackTypeHierarchyLevelString)
        {
            fStackTypeHierarchyLevelString = getParameter ("nodeLevel");
        }
        return fStackTypeHierarchyLevelString;
    }
    
    /**
     * Lazily reads the "ownerType" parameter.
     */
    private String
    getStackTypeOwnerTypeString
    (
    )
    {
        if (null == fStackTypeOwnerTypeString)
        {
            fStackTypeOwnerTypeString = getParameter ("ownerType");
        }
        return fStackTypeOwnerTypeString;
    }
    
    /**
     * This will be null if the parameters are not correct.
     */
    private IStackType
    getStackType
    (
    )
    {
        // Looks the stack type up on every call, from the constructor, startTrace and finishTrace,
        // and logs the warning each time the lookup fails.
        final IStackType result = 
            AppMapService.getStackType ( getStackTypeHierarchyLevelString()
                                       , getStackTypeOwnerTypeString());
        if (null == result)
        {
            final ProbeIdentification probe = getProbeIdentification();
            getAgent ().IAgent_getModuleFeedback().warn 
                (kModule, 
                        new StringBuffer()
                        .append ("Tracer ")
                        .append (probe.getRuntimePackageAndClassName())
                        .append (".")
                        .append (probe.getProbeMethodName())
                        .append (probe.getProbeMethodDescriptor())
                        .append (" does not have correct parameters [nodeLevel, ownerType] ")
                        .append (getStackTypeHierarchyLevelString())
                        .append (";")
                        .append (getStackTypeOwnerTypeString())
                        .toString());
        }
        return result;
    }
    
    
    private String
    fetchCurentOutgoingSeqId
    (
    )
    {
        // Returns null when either the cache or its sequence id is missing.
        final SharedCrossProcessData cache = getSharedProcessDataCache();
        String outSeqId = null;
        if (cache != null)
        {
           final SequenceId seq = cache.getSeqID();
            
           if (seq != null) {
              outSeqId = seq.getSequenceIdOutgoingFormat();   
           }
        }
        
        return outSeqId;
    }
    
    private String
    getMapComponent
    (
     final InvocationData data
    )
    {
        // The name comes from formatting the probe's parameterized name against this invocation's
        // data.
        final String component = formatParameterizedName (data);
        
        if (fIsTraceEnabled)
        {
            fFeedback.trace (kModule, new StringBuffer()
                    .append("running for component ")
                    .append(component)
                    .append(";")
                    .append(getStackTypeOwnerTypeString())
                    .append(";")
                    .append(getStackTypeHierarchyLevelString())
                    .toString());
        }
        return component;
    }
    
    public void
    notifyFormatting
    (
     final String nameParameter,
     final String result
    )
    {
        // Called as a metric-name format listener. It records the formatted name in the
        // thread-local metric-name map only while the tracer is active and metrics are enabled.
        if (   !ITracerFactory_isShutoff()
            && AppMapService.areMetricsEnabled()
           )
        {
            MetricNamesThreadLocalHelper.addMetricName 
                (nameParameter, result, getAgent().IAgent_getModuleFeedback());
        }
    }
    
    private void
    popMetricNamesMap
    (
     final IStackType myType
    )
    {
        // Only the class-method-app stack type, compared by reference, gets a metric-name map.
        // Push and pop test the same condition, so they stay paired for a given stack type.
        if (myType == AppMapService.kStackTypeClassMethodApp)
        {
            MetricNamesThreadLocalHelper.popMetricNamesMap();
        }
    }
    
    private void
    pushMetricNamesMapNoCheckUniqueness
    (
     final IStackType myType
     ,final IAppMapDecisionSupportBean.IUniqueCandidate candidate
    )
    {
        if (myType == AppMapService.kStackTypeClassMethodApp)
        {
            MetricNamesThreadLocalHelper.pushActiveMetricNameMap (candidate);
        }
    }
    
    public
    void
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
    
    
    /**
     * Inner class, so it reads the enclosing tracer's fNodeType and fFeedback and calls its
     * getUrl.
     */
    private class DatabaseCallback implements IComponentParameterCallback 
    {
        private final InvocationData fData;
        
        DatabaseCallback (final InvocationData data )
        {
            fData = data;
        }
        
        public void 
        IComponentParameterCallback_addParameters 
        (
         final Map parameters
        )
        {
            // Adds DatabaseConnection only when the map is non-null, the service's integration
            // flag is on and the node type is "Database". A failure while formatting the URL is
            // only traced, and the map is left without the entry.
            if ( (parameters != null) && AppMapService.isCatalystIntegrationEnabled() && fNodeType.equals ("Database") ) 
            {
            
                try
                {
                    parameters.put 
						(
						"DatabaseConnection"
						, getUrl(fData)
						);
                } 
				catch (final Throwable t) 
				{
					if (fFeedback.isTraceEnabled (kModule)) 
					{
						fFeedback.trace (kModule,
						new StringBuffer()
						.append("Cannot get Database information:")
						.append(t.getMessage())
						.toString());
					}
                }
            }
            
        }
    }


	/**
	 * Identifies this class to the plugin activation mechanism through IOSGiClassPlugin.
	 */
	public Class getPluginClass()
	{
		return AppMapEnablingTracer.class;
	}

	public String getName()
	{
		return AppMapEnablingTracer.class.getName();
	}

}
