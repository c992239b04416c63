/*
 * Traces blame points. On start it puts the call's component on the thread's blame stack and
 * raises the component's concurrent counter; on finish it notes any thrown exception, pops the
 * component and records time, count and errors. The component is formatted once at start and kept
 * in the InvocationData at the tracer's index, so finish uses that same name. Accumulators are
 * created per component on first use and cached in a map shared by all calls. Subclasses hook in
 * through doStart/doFinishBlamePointTrace and the add/remove stack methods.
 */
package com.dorratra.introscope.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * A blame point: while the traced method runs, its component (the formatted "name" parameter) is
 * on the thread's blame stack. Per component it records Average Response Time (ms), Responses Per
 * Interval, Concurrent Invocations, Errors Per Interval (calls in which an error was noted,
 * including an exception thrown out of the method, which also sends an error snapshot) and Stall
 * Count (calls running longer than the stall threshold).
 */
public class BlamePointTracer extends ASingleInstanceTracerFactory
{
	public static final String kResponseTimeAttribute = "Average Response Time (ms)";
	public static final String kPerIntervalAttribute = "Responses Per Interval";
	public static final String kConcurrentAttribute = "Concurrent Invocations";
	public static final String kErrorsAttribute = "Errors Per Interval";
	public static final String kStallAttribute = "Stall Count";

	/**
	 * Shared by every thread tracing this probe; keyed by formatted component name.
	 */
	private final Map<String, Metrics> fMetrics = new ConcurrentHashMap<String, Metrics>();

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	/**
	 * The accumulators of one component.
	 */
	private static final class Metrics
	{
		final IIntegerAverageDataAccumulator fResponseTime;
		final ILongIntervalCounterDataAccumulator fPerInterval;
		final IIntegerFluctuatingCounterDataAccumulator fConcurrent;
		final ILongIntervalCounterDataAccumulator fErrors;

		Metrics(BlamePointTracer tracer, String component)
		{
			fResponseTime = tracer.getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component + ":" + kResponseTimeAttribute);
			fPerInterval = tracer.getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":" + kPerIntervalAttribute);
			fConcurrent = tracer.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":" + kConcurrentAttribute);
			fErrors = tracer.getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component + ":" + kErrorsAttribute);
			// The stall counter is not held in Metrics but handed to the component tracer; this
			// class never updates it itself.
			tracer.getComponentTracer().registerStallCounter(component,
				tracer.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component + ":" + kStallAttribute));
		}
	}

	/**
	 * Builds the accumulators, and registers the stall counter, the first time a component is
	 * seen.
	 */
	private Metrics getMetrics(String component)
	{
		Metrics metrics = fMetrics.get(component);
		if (metrics == null)
		{
			metrics = new Metrics(this, component);
			fMetrics.put(component, metrics);
		}
		return metrics;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		String component = getComponentName(data);
		// Stored at the tracer's own index, so several blame-point tracers on one probe each keep
		// their own component for finish.
		data.setComponentNameAt(component, tracerIndex);
		doStartBlamePointTrace(tracerIndex, data, component);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		String component = data.getComponentNameAt(tracerIndex);
		// A null entry means no component was stored for this index at start, so nothing is popped
		// or recorded.
		if (component != null)
			doFinishBlamePointTrace(tracerIndex, data, component);
	}

	/**
	 * The component of this call: the formatted "name" parameter.
	 */
	protected String getComponentName(InvocationData data)
	{
		return formatParameterizedName(data);
	}

	protected void addComponentToBlameStack(String component, InvocationData data)
	{
		getComponentTracer().addComponent(component, data);
	}

	/**
	 * @return whether an error was noted in the call
	 */
	protected boolean removeComponentFromBlameStack(String component, InvocationData data)
	{
		return getComponentTracer().removeComponent(component);
	}

	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data, String component)
	{
		addComponentToBlameStack(component, data);
		getMetrics(component).fConcurrent.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	/**
	 * An exception thrown out of the method is noted as an error of the call; the first component
	 * it leaves sends the error snapshot.
	 */
	protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data, String component)
	{
		Throwable thrown = data.getInvocationThrownException();
		// The exception is noted before the component is popped, so that
		// removeComponentFromBlameStack can report it as this call's error.
		if (thrown != null && getComponentTracer().noteThrownException(thrown))
			ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(thrown.getClass().getName() + ": " + thrown.getMessage());
		// Popping comes first because it yields the error flag. The response time is measured to
		// the stored finish time, or to now if none is stored yet.
		boolean error = removeComponentFromBlameStack(component, data);
		Metrics metrics = getMetrics(component);
		metrics.fResponseTime.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
		metrics.fPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
		// Pairs with the increment in doStartBlamePointTrace; both reach the same counter through
		// getMetrics for the same component.
		metrics.fConcurrent.IIntegerFluctuatingCounterDataAccumulator_decrement();
		if (error)
			metrics.fErrors.ILongIntervalCounterDataAccumulator_addSingleIncident();
	}
}
