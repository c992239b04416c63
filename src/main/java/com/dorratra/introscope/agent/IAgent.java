/*
 * The contract through which tracers, extensions and the entry points reach one running agent:
 * accessors for its shared services, plus a few registration and reporting calls. AgentShim holds
 * the process's implementation, and AgentStarter installs an EnterpriseAgent there. AgentAdapter
 * wraps any implementation and substitutes only the string localizer. Nothing here starts or stops
 * an agent; AgentStarter does that outside this interface.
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
 * The agent running in this process, as tracers and extensions see it.
 */
public interface IAgent
{
	/**
	 * AgentShim.handleError and handleDebug write through this channel, so it has to answer as
	 * soon as the agent is set.
	 */
	public IModuleFeedbackChannel IAgent_getModuleFeedback();

	/**
	 * The only member AgentAdapter does not forward, so an extension's plugin can see a different
	 * localizer while sharing everything else with the agent.
	 */
	public IStringLocalizer IAgent_getStringLocalizer();

	/**
	 * The agent profile.
	 */
	public IndexedProperties IAgent_getIndexedProperties();

	/**
	 * Where tracers get the accumulators of their metrics; what they hold is sent to the
	 * Enterprise Manager at each harvest.
	 */
	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

	/**
	 * The heartbeat on which the agent and its extensions run periodic work.
	 */
	public IntervalHeartbeat IAgent_getCommonHeartbeat();

	// blame stack, transaction traces and error snapshots
	/**
	 * The blame stacks of the threads, and the cross-process data of each.
	 */
	public ComponentTracer IAgent_getComponentTracer();

	public TransactionTraceController IAgent_getTransactionTraceController();

	// AutoProbe: instrumenting classes as they load
	public TransformerAdministrator IAgent_getTransformerAdministrator();

	public ExtensionAdministrator IAgent_getExtensionAdministrator();

	/**
	 * The agent profile as a resource; paths in it are relative to it.
	 */
	public IResource IAgent_getConfigurationResource();

	public ConfigurationManager IAgent_getConfigurationManager();

	/**
	 * The heartbeat on which configuration is checked for changes.
	 */
	public IntervalHeartbeat IAgent_getConfigHeartbeat();

	/**
	 * @return null when the agent has no Enterprise Manager
	 */
	public IsengardServerConnectionManager IAgent_getIsengardServerConnection();

	public boolean IAgent_isLogFileAutoNamingEnabled();

	/**
	 * AgentAdapter returns the wrapped agent's queue and thread factory, so plugins share them
	 * rather than getting their own.
	 */
	public IExecutionQueue IAgent_getSharedAsyncQueue();

	public ThreadFactory IAgent_getAgentThreadFactory();

	/**
	 * AgentAdapter forwards both kinds of listener registration, so a listener added through an
	 * adapter is held by the underlying agent.
	 */
	public void IAgent_addNameChangeListener(INameChangeListener listener);

	public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener);

	public boolean isTestAgent();

	// the servlet header decorator reports its errors through the agent
	/**
	 * Logs an error; never throws.
	 */
	public void IAgent_safeReportError(String message, Throwable thrown);

	// metric recording and the agent's services
	public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();

	public ServiceAdministrator IAgent_getServiceAdministrator();

	// the thread dump bean: the agent's name and listeners of the re-read profile
	public String IAgent_getName();

	/**
	 * The listener is told each time the agent profile has been read again.
	 */
	public void addConfigurationListener(IConfigurationListener listener);

	// the maps the agent's tracers share between threads
	public IConcurrentMapFactory IAgent_getConcurrentMapFactory();

	// what the application server tells about the agent (its name, from a TIBCO engine)
	public EnvironmentAdministrator IAgent_getEnvironmentAdministrator();

	// an event a tracer made itself (the SiteMinder web agent's trace), sent as a transaction trace
	public void IAgent_queueEvent(TransactionComponentData event);

	// the host, process and agent names the Enterprise Manager knows the agent by
	public String[] IAgent_getHostProcessAgentTriplet();

	// loads the trace support factories tracers share (the business definition administrator)
	public TracerAdministrator IAgent_getTracerAdministrator();

	// the administrator of blame stack features, made on the first call
	public BlameStackFeatureAdministrator getBlameStackFeatureAdministrator();

	// WebSphere PMI: whether a metric is shut off; helpers told of outgoing cross-process data
	public boolean IAgent_isMetricShutOff(AgentMetric metric);

	public void addCrossProcessDataHelper(SharedCrossProcessData.ICrossProcessDataCallBack helper);
}
