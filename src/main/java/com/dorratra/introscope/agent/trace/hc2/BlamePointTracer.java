/*
 * Traces one call of a blame component through the agent's ComponentTracer and a cached
 * transaction element per component. ITracer_startTrace names the component at the tracer index.
 * doStartBlamePointTrace then pushes it on the blame stack, finds or builds its element, counts
 * one concurrent invocation and keeps that element as the start cursor. ITracer_finishTrace runs
 * only for a call that has a component name: it reports a thrown exception, pops the component and
 * records time, count and error into the same element. Subclasses change the component, the cache
 * key, the pop and the metric names through the protected hooks.
 */
package com.dorratra.introscope.agent.trace.hc2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.properties.AttributeListing;

/**
 * The hc2 blame point: it runs only when the agent is not in old mode
 * (introscope.agent.oldMode=false), where the first version, trace.BlamePointTracer, gives way to
 * it. Each call puts its component (the formatted "name" parameter) on the thread's blame stack of
 * the agent's ComponentTracer, as the first version does, so transaction traces, error snapshots
 * and stall counts come out the same; its metrics go through the transaction element of its blame
 * component, one per component, whose repositories the global gatherer binds to the same
 * Average Response Time (ms), Responses Per Interval, Concurrent Invocations, Errors Per Interval
 * and Stall Count metrics.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactory
{
	private static final String kResponseTimeAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kResponseTimeAttribute;
	private static final String kPerIntervalAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kPerIntervalAttribute;
	private static final String kConcurrentAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kConcurrentAttribute;
	private static final String kErrorsAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kErrorsAttribute;
	private static final String kStallAttribute = com.dorratra.introscope.agent.trace.BlamePointTracer.kStallAttribute;
	/** The blame status of a blame point's element: it takes the blame for its own time. */
	private static final int kBlameStatus = 1;

	private static final String kNumberOfStripesParameter = "numberofstripes";

	/** The "numberofstripes" parameter (1). */
	protected final int fNumberOfStripes;
	private final ConcurrentMap<Object, WilyTransactionElement> fElements = new ConcurrentHashMap<Object, WilyTransactionElement>();

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fNumberOfStripes = getIntegerParameter(kNumberOfStripesParameter, 1);
		// Each tracer instance has its own cache, registered here so aging can drop an entry. The
		// next call of that component then builds a fresh element.
		WilyTransactionStructure.getInstance().addElementCache(fElements);
	}

	/**
	 * Off while the agent runs the first version of the tracers.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		// getAgent() is tested first, so getComponentTracer is never reached without an agent.
		return getAgent() == null || getComponentTracer().isAgentOldMode();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// This always sets the name, so the null branch of doStartBlamePointTrace matters only to
		// a subclass that starts there without this method.
		data.setComponentNameAt(getComponentName(data), tracerIndex);
		doStartBlamePointTrace(tracerIndex, data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// A call with no component name at this index is skipped. No component is popped, and no
		// concurrent count is taken back that its start did not add.
		if (data.getComponentNameAt(tracerIndex) != null)
			doFinishBlamePointTrace(tracerIndex, data);
	}

	/**
	 * The component of this call: the formatted "name" parameter.
	 */
	protected String getComponentName(InvocationData data)
	{
		return formatParameterizedName(data);
	}

	/**
	 * The blame component whose transaction element the call records into: its component name.
	 */
	protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data)
	{
		// This is built from the component name that start set at this index, and the result is
		// the element-cache key.
		return ABlameComponent.getInstance(data.getComponentNameAt(tracerIndex));
	}

	/**
	 * Starts the call: the component (set on the data, or else computed now) goes on the blame
	 * stack and its element counts one more concurrent invocation.
	 */
	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data)
	{
		String component = data.getComponentNameAt(tracerIndex);
		if (component == null)
		{
			component = getComponentName(data);
			data.setComponentNameAt(component, tracerIndex);
		}
		// The component is pushed before its element is found, so it stays on the stack for the
		// whole traced method. doFinishBlamePointTrace pops it by the same name.
		getComponentTracer().addComponent(component, data);
		WilyTransactionElement element = getTransactionElement(tracerIndex, data);
		element.IBlameTransactionElement_start();
		// This must follow the start. The cursor lets finish record into the element that counted
		// this concurrent invocation, even if aging dropped or replaced the cached entry in
		// between.
		doOnStartTrace(tracerIndex, data, element);
	}

	/**
	 * Called when the call has started in its element; records the element as the call's start
	 * cursor, which its finish records into.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element)
	{
		((InvocationData) data).setStartCursorAt(element, tracerIndex);
	}

	/**
	 * Called when the call has been recorded into its element.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element)
	{
	}

	/**
	 * Ends the call as the first version does (an exception thrown out of the method is an error
	 * of the call and sends an error snapshot once), then records it into its element.
	 */
	protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data)
	{
		String component = data.getComponentNameAt(tracerIndex);
		Throwable thrown = data.getInvocationThrownException();
		// noteThrownException decides whether this exception is flagged. The text is the class
		// name, a colon and the message, for example "java.io.IOException: closed"; a null message
		// gives "...: null".
		if (thrown != null && getComponentTracer().noteThrownException(thrown))
			ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(thrown.getClass().getName() + ": " + thrown.getMessage());
		// The pop comes before the element records, because its result is the error flag that gets
		// recorded. The backend tracer hooks its pair recording in here.
		boolean error = removeComponentFromBlameStack(component, data);
		// The cursor set at start is used here. A subclass whose doOnStartTrace stores no element
		// falls back to the cache, which may then build a new element.
		WilyTransactionElement element = (data.getStartCursorAt(tracerIndex) instanceof WilyTransactionElement)
			? (WilyTransactionElement) data.getStartCursorAt(tracerIndex) : getTransactionElement(tracerIndex, data);
		element.IBlameTransactionElement_finish(data.getWallClockElapsedTime(), error);
		// Both hooks run after the element has recorded, the custom metrics first.
		updateCustomMetricsIfAny(element, data);
		doOnEndTrace(tracerIndex, data, element);
	}

	/**
	 * @return whether an error was noted in the call
	 */
	protected boolean removeComponentFromBlameStack(String component, InvocationData data)
	{
		return getComponentTracer().removeComponent(component);
	}

	private WilyTransactionElement getTransactionElement(int tracerIndex, InvocationData data)
	{
		// The cache key is the blame component object, not the name string; the name is passed
		// separately as the element's metric name.
		Object key = getBlameComponent(tracerIndex, data);
		WilyTransactionElement element = fElements.get(key);
		if (element == null)
		{
			element = constructTransactionElement(key, data.getComponentNameAt(tracerIndex), kBlameStatus, true, null, null, null,
				data.getProbeInformation());
			// Two threads may both build an element for a new key. putIfAbsent keeps the first
			// one, and the other thread adopts it, so every later call of that key uses the cached
			// element.
			WilyTransactionElement known = fElements.putIfAbsent(key, element);
			// Only the thread whose element entered the cache registers the stall accumulator. An
			// unbound stall repository (no agent) has a null accumulator, fails the instanceof
			// test and is not registered.
			if (known != null)
				element = known;
			else if (element.getStallsRepository() != null
				&& element.getStallsRepository().IRepository_getDataAccumulator() instanceof IIntegerFluctuatingCounterDataAccumulator)
				getComponentTracer().registerStallCounter(element.ITransactionElement_getName(),
					(IIntegerFluctuatingCounterDataAccumulator) element.getStallsRepository().IRepository_getDataAccumulator());
		}
		return element;
	}

	/**
	 * Hook for the metrics a subclass adds to the call, after its element recorded it.
	 */
	protected void updateCustomMetricsIfAny(WilyTransactionElement element, InvocationData data)
	{
	}

	/**
	 * The element of a blame component: the five blame metrics of metricName, held in the global
	 * gatherer; the stall count is counted by the agent's stall check.
	 */
	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus,
		boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
		ProbeInformation probeInformation)
	{
		// Each repository goes through the global gatherer, which returns the repository it
		// already holds for an equal metric array. Rebuilt elements and other tracers naming the
		// same metric therefore share one accumulator. For example, the metricName
		// "Frontends|Apps|Shop" gives the timer metric "Frontends|Apps|Shop:" followed by the
		// response-time attribute.
		IRepository timer = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createTimerMetric(getTimerMetricName(metricName))),
			getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes));
		IRepository perInterval = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createPerIntervalMetric(getPerIntervalMetricName(metricName))),
			getSharedRepository(true, fNumberOfStripes));
		// Concurrent invocations and stalls are levels that go up and down, not counts per
		// interval.
		IRepository concurrent = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName))),
			getSharedRepositoryNoSharedStructure(false));
		IRepository errors = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createErrorsMetric(getErrorsMetricName(metricName))),
			getSharedRepository(true, fNumberOfStripes));
		IRepository stalls = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(createStallsMetric(getStallsMetricName(metricName))),
			getSharedRepositoryNoSharedStructure(false));
		// No contextual metrics map is passed, so the element binds nothing itself. The downstream
		// flags and the filter bit come from the overridable hooks.
		return new WilyTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start, null, timer, perInterval,
			concurrent, errors, stalls, probeInformation, subscribeToDownstreamErrors(), subscribeToDownstreamStalls(), getFilterEnablerBit());
	}

	/**
	 * A repository of durations. The agent's accumulators are safe for concurrent use, so
	 * repositories are not split into stripes.
	 */
	protected IRepository getSharedRepository(AverageMetricGathererWrapper factory, int numberOfStripes)
	{
		return factory.newRepository();
	}

	/**
	 * A repository that counts incidents per interval (true) or a level that goes up and down.
	 */
	protected IRepository getSharedRepository(boolean perInterval, int numberOfStripes)
	{
		return getSharedRepositoryNoSharedStructure(perInterval);
	}

	protected IRepository getSharedRepositoryNoSharedStructure(boolean perInterval)
	{
		// Any false value picks a level. No repository built here is an average;
		// getSharedRepository(factory, ...) supplies those.
		return new MetricRepository(perInterval ? MetricRepository.kIntervalCount : MetricRepository.kLevel);
	}

	/**
	 * Whether errors of the components this one calls count as its own; they are blamed on the
	 * frontend by the agent's blame stacks instead.
	 */
	protected boolean subscribeToDownstreamErrors()
	{
		return false;
	}

	/**
	 * Whether stalls of the components this one calls count as its own.
	 */
	protected boolean subscribeToDownstreamStalls()
	{
		return false;
	}

	protected String getTimerMetricName(String metricName)
	{
		// The metric name and its attribute are joined by a colon, and the other four name
		// builders follow the same form.
		return metricName + ":" + kResponseTimeAttribute;
	}

	protected String getPerIntervalMetricName(String metricName)
	{
		return metricName + ":" + kPerIntervalAttribute;
	}

	protected String getConcurrentInvocationMetricName(String metricName)
	{
		return metricName + ":" + kConcurrentAttribute;
	}

	protected String getErrorsMetricName(String metricName)
	{
		return metricName + ":" + kErrorsAttribute;
	}

	protected String getStallsMetricName(String metricName)
	{
		return metricName + ":" + kStallAttribute;
	}

	/**
	 * The bit of the transaction filters this blame point enables; 0 for none.
	 */
	protected long getFilterEnablerBit()
	{
		return 0L;
	}

	protected AgentMetric[] createTimerMetric(String name)
	{
		return createMetric(name);
	}

	protected AgentMetric[] createPerIntervalMetric(String name)
	{
		return createMetric(name);
	}

	protected AgentMetric[] createConcurrentInvocationMetric(String name)
	{
		return createMetric(name);
	}

	protected AgentMetric[] createErrorsMetric(String name)
	{
		return createMetric(name);
	}

	protected AgentMetric[] createStallsMetric(String name)
	{
		return createMetric(name);
	}

	/**
	 * The metric of the name, or none (reported) if the name is not a metric name.
	 */
	private AgentMetric[] createMetric(String name)
	{
		try
		{
			return new AgentMetric[] { new AgentMetric(name) };
		}
		catch (BadlyFormedNameException e)
		{
			// A badly formed name yields an empty array. putIntoGlobalGathererIfAbsent then binds
			// no accumulator, so MetricRepository.IRepository_record drops every value of that
			// metric.
			getModuleFeedback().error("Invalid metric name: " + name); // $NON-NLS-1$
			return new AgentMetric[0];
		}
	}

	/**
	 * The value of the directive parameter key as an int, or defaultValue if it is absent or not a
	 * number.
	 */
	protected int calculateIntegerParameter(String key, int defaultValue)
	{
		return getIntegerParameter(key, defaultValue);
	}

	/**
	 * The value of the directive parameter key as a boolean, or defaultValue if it is absent.
	 */
	protected boolean calculateBooleanParameter(String key, boolean defaultValue)
	{
		String value = getParameter(key);
		// The value is trimmed and is true only for "true" in any case: " TRUE " gives true, while
		// "yes" or "1" gives false. Only an absent key gives defaultValue.
		return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}
}
