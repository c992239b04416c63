/*
 * Static helpers that hc2 tracers call for an error. Every helper except the qualification check
 * obtains the agent itself and quietly does nothing when none runs. All of them act on the calling
 * thread's component tracer state. Callers typically ask evalErrorQualificationForCurrTxn first,
 * so that one exception is not reported again by every component it passes through.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * What the hc2 tracers do with an error of the calling thread's transaction, through the agent's
 * blame stacks and error snapshots.
 */
public final class ErrorFeature
{
	private ErrorFeature()
	{
	}

	/**
	 * Whether the error counts for the thread's transaction: an exception counts once, however
	 * many components it passes through; a noted error without one always counts.
	 */
	public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String errorMessage)
	{
		// A null error short-circuits, so the tracer is never asked about it.
		return (error == null) || agent.IAgent_getComponentTracer().noteThrownException(error);
	}

	/**
	 * Sends an error snapshot of the thread's transaction with the message.
	 */
	public static void constructAndSendErrorSnapshotToServer(InvocationData data, String errorMessage, IAgent agent)
	{
		// The boolean result is dropped, so having no agent or having snapshots switched off
		// passes silently.
		ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
	}

	/**
	 * Gives the thread's current component the error message as a parameter of its transaction
	 * trace.
	 */
	public static void decorateTransactionsWithError(InvocationData data, String errorMessage)
	{
		// Null when no agent runs, and then the call does nothing.
		ComponentTracer tracer = componentTracer();
		if (tracer != null)
			tracer.addExtraParameter(ComponentTracer.kErrorMessageParameter, errorMessage);
	}

	/**
	 * Notes the error in the thread's current component, whose Errors Per Interval counts it when
	 * it ends.
	 */
	public static void incrementErrorMetric(InvocationData data)
	{
		// Null when no agent runs, and then no error is noted.
		ComponentTracer tracer = componentTracer();
		if (tracer != null)
			tracer.noteBoundaryError();
	}

	/**
	 * Notes the error in the component the call itself is in. The agent's blame stacks keep errors
	 * per component, so this is incrementErrorMetric.
	 */
	public static void incrementSelfErrorMetric(InvocationData data)
	{
		// With no separate per-component count, both metric helpers record the same single note.
		incrementErrorMetric(data);
	}

	/**
	 * The agent's component tracer, or null without an agent.
	 */
	private static ComponentTracer componentTracer()
	{
		// Looked up on every call; nothing is cached in this class.
		try
		{
			return AgentShim.getAgent().IAgent_getComponentTracer();
		}
		catch (AgentNotAvailableException e)
		{
			return null;
		}
	}
}
