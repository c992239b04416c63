/*
 * Counts and reports exceptions thrown out of the traced method, all at finish; start does
 * nothing. Every thrown exception adds an incident to this tracer's interval counter and to the
 * current component's error metric through ErrorFeature. Only when ErrorFeature qualifies the
 * error for the current transaction does it send the error snapshot and decorate the transaction
 * trace, both with the same message.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * The hc2 error reporter, off in the agent's old mode: an exception thrown out of the traced
 * method counts in the interval counter named by the formatted "name" parameter and as an error of
 * the thread's current component; the first time the transaction sees it, it also sends an error
 * snapshot and gives the component the error message.
 */
public class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory
{
	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
		Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	public boolean ITracerFactory_isShutoff()
	{
		return getAgent() == null || getComponentTracer().isAgentOldMode();
	}

	protected IDataAccumulator createDataAccumulator(String metricName)
	{
		// This accumulator kind matches the cast in incrementErrorMetric, which adds one incident
		// per thrown exception.
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		doFinishTrace(tracerIndex, data);
	}

	protected void doFinishTrace(int tracerIndex, InvocationData data)
	{
		if (!qualifyingExceptionWasThrown(data))
			return;
		// The error is counted before qualification, so an exception the transaction has already
		// reported still counts again.
		incrementErrorMetric(data);
		String errorMessage = constructErrorMessage(data);
		// The message is built once and shared by the check, the snapshot and the trace
		// decoration.
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), data.getInvocationThrownException(), errorMessage))
		{
			constructAndSendErrorSnapshot(data, errorMessage);
			decorateTransactionTraceWithErrorData(data, errorMessage);
		}
	}

	/**
	 * Whether the call ended with an exception.
	 */
	protected boolean qualifyingExceptionWasThrown(InvocationData data)
	{
		return data.hasInvocationThrownException();
	}

	protected void incrementErrorMetric(InvocationData data)
	{
		IDataAccumulator accumulator = getDataAccumulator(data);
		// The instanceof test skips this tracer's own counter when it holds no accumulator of that
		// kind, but ErrorFeature still counts the error.
		if (accumulator instanceof ILongIntervalCounterDataAccumulator)
			((ILongIntervalCounterDataAccumulator) accumulator).ILongIntervalCounterDataAccumulator_addSingleIncident();
		ErrorFeature.incrementErrorMetric(data);
	}

	/**
	 * "&lt;resource&gt;: &lt;exception class&gt;: &lt;message&gt;", or null if nothing was thrown.
	 */
	protected String constructErrorMessage(InvocationData data)
	{
		Throwable error = data.getInvocationThrownException();
		if (error == null)
			return null;
		// For example, the resource "Servlets|Cart" and an IllegalStateException with the message
		// "empty" give "Servlets|Cart: java.lang.IllegalStateException: empty". A null message
		// ends in "null".
		return formatParameterizedResource(data) + ": " + error.getClass().getName() + ": " + error.getMessage();
	}

	protected void constructAndSendErrorSnapshot(InvocationData data, String errorMessage)
	{
		ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
	}

	protected void decorateTransactionTraceWithErrorData(InvocationData data, String errorMessage)
	{
		ErrorFeature.decorateTransactionsWithError(data, errorMessage);
	}
}
