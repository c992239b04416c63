/*
 * Wraps another IAgent and forwards every call to it except IAgent_getStringLocalizer, which
 * answers with the localizer given at creation. Every other getter returns the wrapped agent's own
 * objects. A plugin holding an adapter therefore shares heartbeats, queues, configuration,
 * connection and accumulators with that agent, and the listeners, helpers and events it registers
 * go to the wrapped agent. An adapter is made only through createAdapter and keeps no state beyond
 * its two final references.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutionQueue;
import java.util.concurrent.ThreadFactory;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * An agent that is another agent but for its string localizer: what a plugin of an extension gets,
 * so that it finds the extension's own strings.
 */
public class AgentAdapter implements IAgent
{
	/**
	 * Target of every forwarded call, fixed for the adapter's life; it may itself be an adapter,
	 * in which case calls pass through both.
	 */
	private final IAgent fAgent;
	/**
	 * Handed out in place of the wrapped agent's localizer and never changed after creation.
	 */
	private final IStringLocalizer fLocalizer;

	/**
	 * Neither argument is checked: with a null agent every forwarding call throws
	 * NullPointerException, and a null localizer is simply returned as is.
	 */
	private AgentAdapter(IAgent agent, IStringLocalizer localizer)
	{
		fAgent = agent;
		fLocalizer = localizer;
	}

	/**
	 * The only way to make an adapter; callers receive it typed as a plain IAgent.
	 */
	public static IAgent createAdapter(IAgent agent, IStringLocalizer localizer)
	{
		return new AgentAdapter(agent, localizer);
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback()
	{
		return fAgent.IAgent_getModuleFeedback();
	}

	/**
	 * The one method that is not forwarded, so strings looked up through this agent come from the
	 * given localizer rather than from the wrapped agent's.
	 */
	public IStringLocalizer IAgent_getStringLocalizer()
	{
		return fLocalizer;
	}

	public IndexedProperties IAgent_getIndexedProperties()
	{
		return fAgent.IAgent_getIndexedProperties();
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory()
	{
		return fAgent.IAgent_getDataAccumulatorFactory();
	}

	public IntervalHeartbeat IAgent_getCommonHeartbeat()
	{
		return fAgent.IAgent_getCommonHeartbeat();
	}

	public ComponentTracer IAgent_getComponentTracer()
	{
		return fAgent.IAgent_getComponentTracer();
	}

	public TransactionTraceController IAgent_getTransactionTraceController()
	{
		return fAgent.IAgent_getTransactionTraceController();
	}

	public TransformerAdministrator IAgent_getTransformerAdministrator()
	{
		return fAgent.IAgent_getTransformerAdministrator();
	}

	public ExtensionAdministrator IAgent_getExtensionAdministrator()
	{
		return fAgent.IAgent_getExtensionAdministrator();
	}

	public IResource IAgent_getConfigurationResource()
	{
		return fAgent.IAgent_getConfigurationResource();
	}

	public ConfigurationManager IAgent_getConfigurationManager()
	{
		return fAgent.IAgent_getConfigurationManager();
	}

	public IntervalHeartbeat IAgent_getConfigHeartbeat()
	{
		return fAgent.IAgent_getConfigHeartbeat();
	}

	public IsengardServerConnectionManager IAgent_getIsengardServerConnection()
	{
		return fAgent.IAgent_getIsengardServerConnection();
	}

	public boolean IAgent_isLogFileAutoNamingEnabled()
	{
		return fAgent.IAgent_isLogFileAutoNamingEnabled();
	}

	public IExecutionQueue IAgent_getSharedAsyncQueue()
	{
		return fAgent.IAgent_getSharedAsyncQueue();
	}

	public ThreadFactory IAgent_getAgentThreadFactory()
	{
		return fAgent.IAgent_getAgentThreadFactory();
	}

	/**
	 * The listener is registered on the wrapped agent, which holds it; the adapter keeps no list
	 * of its own, so dropping the adapter does not unregister anything.
	 */
	public void IAgent_addNameChangeListener(INameChangeListener listener)
	{
		fAgent.IAgent_addNameChangeListener(listener);
	}

	public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener)
	{
		fAgent.IAgent_addNegotiatedNameChangeListener(listener);
	}

	/**
	 * An adapter over a test agent reports itself as a test agent too.
	 */
	public boolean isTestAgent()
	{
		return fAgent.isTestAgent();
	}

	public void IAgent_safeReportError(String message, Throwable thrown)
	{
		fAgent.IAgent_safeReportError(message, thrown);
	}

	// metric recording and the agent's services
	public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator()
	{
		return fAgent.IAgent_getMetricRecordingAdministrator();
	}

	public ServiceAdministrator IAgent_getServiceAdministrator()
	{
		return fAgent.IAgent_getServiceAdministrator();
	}

	public String IAgent_getName()
	{
		return fAgent.IAgent_getName();
	}

	public void addConfigurationListener(IConfigurationListener listener)
	{
		fAgent.addConfigurationListener(listener);
	}

	public BlameStackFeatureAdministrator getBlameStackFeatureAdministrator()
	{
		return fAgent.getBlameStackFeatureAdministrator();
	}

	public IConcurrentMapFactory IAgent_getConcurrentMapFactory()
	{
		return fAgent.IAgent_getConcurrentMapFactory();
	}

	public EnvironmentAdministrator IAgent_getEnvironmentAdministrator()
	{
		return fAgent.IAgent_getEnvironmentAdministrator();
	}

	/**
	 * The event goes through the wrapped agent exactly as if it had been queued there directly.
	 */
	public void IAgent_queueEvent(TransactionComponentData event)
	{
		fAgent.IAgent_queueEvent(event);
	}

	public String[] IAgent_getHostProcessAgentTriplet()
	{
		return fAgent.IAgent_getHostProcessAgentTriplet();
	}

	public TracerAdministrator IAgent_getTracerAdministrator()
	{
		return fAgent.IAgent_getTracerAdministrator();
	}

	public boolean IAgent_isMetricShutOff(AgentMetric metric)
	{
		return fAgent.IAgent_isMetricShutOff(metric);
	}

	public void addCrossProcessDataHelper(SharedCrossProcessData.ICrossProcessDataCallBack helper)
	{
		fAgent.addCrossProcessDataHelper(helper);
	}
}
