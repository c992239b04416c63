/*
 * Measures each traced call as a named component on the agent's blame stack and records its
 * average response time, responses per interval and concurrent invocations. ITracer_startTrace
 * names the component, stores that name in invocationData at tracerIndex, pushes it on the blame
 * stack, records the start time and increments a concurrency counter. ITracer_finishTrace reads
 * the same name back, pops it, takes a snapshot and records timer, per-interval and
 * counter-decrement data. When "forcestandardblamemetrics" is true, the default, it also forces
 * error and stall metrics to exist. Accumulators for default metric names are cached per thread
 * and per component in ThreadLocal maps, while renamed suffixes are looked up from the factory on
 * every call. When the component tracer's default backend belongs to the finishing component, the
 * same timer and per-interval data are also recorded under the backend name.
 */
package com.dorratra.powerpack.portals.common;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class StandardBlamePointTracer extends ASingleInstanceTracerFactory
{
    
    
    /**
     * Default metric suffixes, each ":" plus the attribute label; they are used with the cached
     * single-argument getters.
     */
    private String responseTimeAttrSuffix;
    private String perIntervalAttrSuffix;
    private String concurrentAttrSuffix;
    private String errorsAttrSuffix;
    private String stallsAttrSuffix;
    

	/**
	 * Stay null unless the matching parameter supplies a new label; a non-null value replaces the
	 * default suffix and bypasses the per-thread cache.
	 */
	protected String renamedResponseTimeAttrSuffix = null;
	private String renamedPerIntervalAttrSuffix = null;
	private String renamedConcurrentAttrSuffix = null;
	private String renamedErrorsAttrSuffix = null;
	private String renamedStallsAttrSuffix = null;
	
	/**
	 * Field initializers run after the super constructor returns, so the parameters are available
	 * here; kNone is the default.
	 */
	private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	
	private static final String kStallAttr = "Stall Count";
	protected static final String kResponseTimeAttr = "Average Response Time (ms)";
	private static final String kPerIntervalAttr = "Responses Per Interval";
	private static final String kConcurrentAttr = "Concurrent Invocations";
	private static final String kErrorsAttr = "Errors Per Interval";
	
	private static final String kFrontendsCategoryPrefix = "Frontends|";
	
	private static final String kForcePortalStandardBlameMetricsKey = "forcestandardblamemetrics";
	/**
	 * Evaluated during instance initialization, before the constructor body, using the parameters
	 * already set up by the super constructor.
	 */
	private final boolean fShouldForcePortalBlameMetrics = resolveForceStandardMetricsToExistProperty();
	
	//the ThreadLocal caches mean that each thread only needs to look up
    //a data accumulator once per component.
    
    private static final ThreadLocal timerCaches = new ThreadLocal()
    {
        // Runs the first time a thread calls get, so each thread has its own HashMap and the
        // caches need no locking.
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    private static final ThreadLocal perIntervalCaches = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    private static final ThreadLocal concurrencyCaches = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    private static final ThreadLocal errorsCaches = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    private static final ThreadLocal stallsCaches = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    
    
    public StandardBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
    	super(agent, parameters, probe, sampleTracedObject);
    	// For component "Portlets|Foo" the default timer metric becomes "Portlets|Foo:Average
    	// Response Time (ms)".
    	responseTimeAttrSuffix = ":" + kResponseTimeAttr;
		String label = getParameter("responsetimemetric");
		if (label != null)
		{
			renamedResponseTimeAttrSuffix = ":" + label;//record the new label so that it will be used in metric naming
		}
		perIntervalAttrSuffix = ":" + kPerIntervalAttr;
		label = getParameter("perintervalmetric");
		if (label != null)
		{
			renamedPerIntervalAttrSuffix = ":" + label;
		}
		concurrentAttrSuffix = ":" + kConcurrentAttr;
		label = getParameter("concurrentmetric");
		if (label != null)
		{
			renamedConcurrentAttrSuffix = ":" + label;
		}
		stallsAttrSuffix = ":" + kStallAttr;
		// The stall and error renames are looked up using the attribute text itself ("Stall
		// Count", "Errors Per Interval") as the parameter key, unlike the lower-case keys above.
		label = getParameter(kStallAttr);
		if (label != null)
		{
			renamedStallsAttrSuffix = ":" + label;
		}
		errorsAttrSuffix = ":" + kErrorsAttr;
		label = getParameter(kErrorsAttr);
		if (label != null)
		{
			renamedErrorsAttrSuffix = ":" + label;
		}
    	
    }
    
    /**
     * this method checks the paramater that decides whether to force the error and stall metrics to exist
     * @return true if the standard blame metrics should be forced to exist
     */
	protected final boolean resolveForceStandardMetricsToExistProperty()
	{
		boolean shouldForce = true;
		// The initial true is overwritten; the parameter's own default is also true.
		shouldForce = calculateBooleanParameter(kForcePortalStandardBlameMetricsKey, true);
		
		return shouldForce;
	}
	
	/**
     * This getComponentName will be overridden by sub-classes to use different methods of
     * getting the component name
     * @param invocationData
     * @return
     */
    protected String getComponentName(InvocationData invocationData)
    {
        // The component name is built from the probe's parameterized name and this invocation's
        // data.
        String result = formatParameterizedName(invocationData);
        return result;
    }
	
    protected void addComponentToBlameStack(String component, InvocationData invocationData)
    {
        getComponentTracer().addComponent(component, invocationData);
    }
    
    protected String getFrontendNameForComponent(String rootName){
    	// Example: "Portal" becomes "Frontends|Portal".
    	return kFrontendsCategoryPrefix + rootName;
    }
    
    protected void removeComponentFromBlameStack(String component, InvocationData invocationData)
    {
        getComponentTracer().removeComponent(component);
    }
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        
    	String component = getComponentName(invocationData);
    	// Stored at tracerIndex so finishTrace pops and reports exactly the name pushed here.
    	invocationData.setComponentNameAt(component, tracerIndex);
        doStartBlamePointTrace(tracerIndex, invocationData,component);
                
    }
    
    protected void doStartBlamePointTrace(int tracerIndex, InvocationData invocationData,String component)
    {
        // The component is pushed before the start time is taken and before the counter is
        // incremented.
        addComponentToBlameStack(component, invocationData);
        
        invocationData.storeWallClockStartTime();
        
        if (fShouldForcePortalBlameMetrics)
        {
        	IIntegerFluctuatingCounterDataAccumulator ciCounter = getConcurrentInvocationDataAccumulator(component,renamedConcurrentAttrSuffix);
        	// The counter is kept in invocationData so finish decrements the same accumulator;
        	// when the flag is false none is stored here, and finish decrements only if
        	// getCounterAt returns non-null.
        	invocationData.setCounterAt(ciCounter, tracerIndex);
        	ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
        }
    }
    
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
    	String component = invocationData.getComponentNameAt(tracerIndex);
        doFinishBlamePointTrace(tracerIndex, invocationData, component);
    }
    
    /**
     * records the timer, per interval and concurrency data for the component, and for the
     * default backend when it belongs to this component
     * @param tracerIndex
     * @param invocationData
     */
    protected void doFinishBlamePointTrace(int tracerIndex, InvocationData invocationData, String component)
    {
        // The component is popped before the snapshot is taken for it.
        removeComponentFromBlameStack(component, invocationData);
        
        BlameStackSnapshot snap = getComponentTracer().getSnapshot(component);
        
        // Uses the renamed suffix if one is configured, otherwise the cached default timer.
        getTimerDataAccumulator(component,renamedResponseTimeAttrSuffix).IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt(), snap);
        
        
        getPerIntervalDataAccumulator(component,renamedPerIntervalAttrSuffix).ILongIntervalCounterDataAccumulator_addSingleIncident(snap);
        
        IIntegerFluctuatingCounterDataAccumulator ciCounter = invocationData.getCounterAt(tracerIndex);
        if (ciCounter != null)
        {
        	ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();//no snapshot on the decrement
        }
        
    	IDataAccumulator errorAccum = null;
    	IDataAccumulator stallAccum = null;
    	
    	if (fShouldForcePortalBlameMetrics)
    	{
        	errorAccum = getErrorsDataAccumulator(component,renamedErrorsAttrSuffix);
        	stallAccum = getStallDataAccumulator(component,renamedStallsAttrSuffix);
    		errorAccum.forceMetricToExist(snap);
    		stallAccum.forceMetricToExist(snap);
    	}
    	
        // Element 0 is the component that owns the default backend and element 1 is the backend
        // name.
        String[] defaultBackendData = getComponentTracer().getDefaultBackendData();
        if (defaultBackendData != null)
        {
			String backendComponent = defaultBackendData[0];
            String backendName = defaultBackendData[1];
            
            // Backend metrics are recorded only when the finishing component owns the default
            // backend; they use the default suffixes and the backend snapshot rather than the
            // component's.
            if (backendComponent != null && backendName != null & backendComponent.equals(component))
            {
                BlameStackSnapshot defBackendSnap = getComponentTracer().getDefaultBackendSnapshot();
                IIntegerAggregatingDataAccumulator timer = getTimerDataAccumulator(backendName);
                timer.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt(), defBackendSnap);
                ILongIntervalCounterDataAccumulator perInt = getPerIntervalDataAccumulator(backendName);
                perInt.ILongIntervalCounterDataAccumulator_addSingleIncident(defBackendSnap);
                
                if (fShouldForcePortalBlameMetrics)
                {
                	errorAccum = getErrorsDataAccumulator(backendName);
                	stallAccum = getStallDataAccumulator(backendName);
                	errorAccum.forceMetricToExist(defBackendSnap);
                	stallAccum.forceMetricToExist(defBackendSnap);               	
                }
            }
        }		
    }
    
    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component, String suffix)
    {
        // A null suffix means no rename, so the cached default is used; otherwise the metric
        // "component+suffix" is fetched from the factory each time, e.g. "Foo" with ":Latency"
        // gives "Foo:Latency".
        if (suffix == null)
        {
            return getTimerDataAccumulator(component);
        }
        //no caching when a renamed suffix is given
        return createTimerDataAccumulator(component+suffix);

    }
    
    protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component)
    {
        // The cache is keyed by the bare component, while the metric name adds the default suffix,
        // e.g. "Foo" maps to "Foo:Average Response Time (ms)".
        Map timerAccumulators = (Map) timerCaches.get();
        IIntegerAggregatingDataAccumulator accum = (IIntegerAggregatingDataAccumulator)(timerAccumulators.get(component));
        
        if (accum == null)
        {
            accum = createTimerDataAccumulator(component+responseTimeAttrSuffix);
            timerAccumulators.put(component, accum);
        }
        
        return accum;
    }
    
    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component, String suffix)
    {
        if (suffix == null)
        {
            return getPerIntervalDataAccumulator(component);
        }
        // A renamed per-interval metric is fetched uncached, as with the timer.
        return createPerIntervalDataAccumulator(component+suffix);
    }
    protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component)
    {
        Map perIntervalAccumulators = (Map) perIntervalCaches.get();
        ILongIntervalCounterDataAccumulator accum = (ILongIntervalCounterDataAccumulator)(perIntervalAccumulators.get(component));
        
        if (accum == null)
        {
            // Example metric name: "Foo:Responses Per Interval".
            accum = createPerIntervalDataAccumulator(component+perIntervalAttrSuffix);
            perIntervalAccumulators.put(component, accum);
        }
        
        return accum;
    }	
    
    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component, String suffix)
    {
        if (suffix == null)
        {
            return getConcurrentInvocationDataAccumulator(component);
        }
        // A renamed concurrency metric is fetched uncached.
        return createConcurrentInvocationDataAccumulator(component+suffix);
    }

    
    protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component)
    {
        Map concurrencyAccumulators = (Map) concurrencyCaches.get();
        IIntegerFluctuatingCounterDataAccumulator accum = (IIntegerFluctuatingCounterDataAccumulator)(concurrencyAccumulators.get(component));
        
        if (accum == null)
        {
            // Example metric name: "Foo:Concurrent Invocations".
            accum = createConcurrentInvocationDataAccumulator(component+concurrentAttrSuffix);
            concurrencyAccumulators.put(component, accum);
        }
        
        return accum;
    }
    
    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component, String suffix)
    {
        if (suffix == null)
        {
            return getErrorsDataAccumulator(component);
        }
        // A renamed errors metric is fetched uncached.
        return createErrorsDataAccumulator(component+suffix);
    }
    
    protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component)
    {
        Map errorsAccumulators = (Map) errorsCaches.get();
        ILongIntervalCounterDataAccumulator accum = (ILongIntervalCounterDataAccumulator)(errorsAccumulators.get(component));
        
        if (accum == null)
        {
            // Example metric name: "Foo:Errors Per Interval".
            accum = createErrorsDataAccumulator(component+errorsAttrSuffix);
            errorsAccumulators.put(component, accum);
        }
        
        return accum;
    }

    
    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component, String suffix)
    {
        if (suffix == null)
        {
            return getStallDataAccumulator(component);
        }
        // A renamed stalls metric is fetched uncached.
        return createStallsDataAccumulator(component+suffix);
    }
    
    protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component)
    {
        Map stallsAccumulators = (Map) stallsCaches.get();
        IIntegerFluctuatingCounterDataAccumulator accum = (IIntegerFluctuatingCounterDataAccumulator)(stallsAccumulators.get(component));
        
        if (accum == null)
        {
            // Example metric name: "Foo:Stall Count".
            accum = createStallsDataAccumulator(component+stallsAttrSuffix);
            stallsAccumulators.put(component, accum);
        }
        
        return accum;
    }    
    
    //wrappers around the data accumulator factory that create the accumulators for a metric name
    private ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String formattedMetricName)
    {
    	// Errors use the same long interval counter kind of accumulator as responses per interval.
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }
    
    protected final IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
    }

    protected final ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    protected final IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
    }
    
    protected final IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String formattedMetricName)
    {
    	// Stalls use an aggregating fluctuating counter, returned as the fluctuating counter
    	// interface.
    	return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(formattedMetricName);
    }
    

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// Returns the level computed from the parameters at construction.
		return fReentrancyLevel;
	}

	public boolean ITracerFactory_isShutoff() {
		// This factory never reports itself as shut off.
		return false;
	}  

}
