/*
 * After a probed JMS receive or onMessage call returns, links the received message to the current
 * trace. First, if SYSVIEW tracing is on, it resets two marker feedback values on the message to
 * 0. Then, when trace propagation is on and MQ v7 classes appear present, it resolves the queue
 * and queue manager names, either from the consumer's destination or from the activation spec. It
 * drops excluded queues and passes the message id and correlation id to
 * MQTransactionTracerUtil.addToCorrelation. Every exception in finishTrace is caught and logged at
 * debug level.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.MQDiscoveryDataProcessor;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class JMSReceiveTransactionTracer extends ASingleMetricTracerFactory implements 
		MQTransactionTracerConstants {
	private IModuleFeedbackChannel fLogger;

	public JMSReceiveTransactionTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fLogger = MQPPLog.getLogger();
		fLogger.debug(kModule, "Inside JMSReceiveTransactionTracer consutructor");
	}

	static {

		// Runs once at class load. Calling getInstance is enough to create the discovery processor
		// when discovery is enabled.
		ClassLoader classloader =
		Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);

		if (TraceProperties.shouldStartDiscovery()) MQDiscoveryDataProcessor.getInstance();

	}


	public static final Module kModule = new Module("JMSReceiveTransactionTracer");


	@Override
	protected IDataAccumulator createDataAccumulator(String dataAccumulatorType) {
		return null;
	}

	@Override
	public void ITracer_startTrace(int traceContext, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_startTrace");
	}



	@Override
	public void ITracer_finishTrace(int traceContext, InvocationData data) {
		fLogger.debug(kModule, "Inside ITracer_finishTrace");
									try {
										// traceOn gates only the correlation step below. The
										// SYSVIEW feedback reset runs whatever its value.
										boolean traceOn = getAgent().IAgent_getComponentTracer().shouldCurrentTraceBePropagated();

										fLogger.debug(kModule, "traceOn..:" + traceOn);



                       //Get Jms Object
					   Object jmsMessageObject = data.getInvocationReturnValueAsObject();
					   boolean isListener = false;

					   // For a listener the invocation object is the listener, not the consumer.
					   // isListener records this so the parent object can be fetched below.
					   if (jmsMessageObject == null && data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage")) {
							jmsMessageObject = data.getInvocationParameterAsObject(0);
							isListener = true;
					   }

					   if (jmsMessageObject != null) {
							if (TraceProperties.shouldTraceMQSYSVIEW()) {
							int feedback = MQTransactionTracerUtil.getJMSMessageIntProperty(jmsMessageObject,"JMS_IBM_MQMD_Feedback");
								// Only these two feedback values are reset to 0. Any other
								// feedback value is left as received.
								if (feedback==99990001 || feedback==99990000){// reset the SYSVIEW marker feedback values
									MQTransactionTracerUtil.setJMSMessageIntProperty(jmsMessageObject,"JMS_IBM_MQMD_Feedback",0);
								}
							}

							if (traceOn && MonitoredClassFactory.mqV7AppearsToBePresent()) {


										Object jmsObject = data.getInvocationObject();

										// The destination is read from the invocation object
										// before jmsObject is swapped for the listener's parent.
										// The queue manager property, by contrast, is read from
										// the swapped object.
										Object jmsDestinationObject = MQTransactionTracerUtil.getJMSDestinationObject(jmsObject);


									    if (isListener){
											jmsObject = MQTransactionTracerUtil.getJMSListenerParent(jmsObject);

										}
										String queueName = null;
										String queueManagerName =null;

										// With no destination object, the queue name comes from
										// the activation spec instead. The queue manager lookup is
										// the same in both branches.
										if (jmsDestinationObject != null) {
											queueName = MQTransactionTracerUtil.getJMSDestinationName(jmsDestinationObject);
											queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");

										}else{
											queueName = CAQueueUtils.getActivationSpecDestinationName(jmsObject);
											queueManagerName = CAMQUtils.getJMSObjectProperty(jmsObject, "XMSC_WMQ_QUEUE_MANAGER");
										}

									// A null or blank queue name means nothing is added to the
									// correlation.
									if (queueName != null && queueName.trim().length() != 0) {


										if(MQTransactionTracerUtil.shouldExcludeQueue(queueManagerName,queueName)){
										    // Returning inside the try skips the correlation for
										    // excluded queue and manager pairs.
										    return ;

										}

										String messageID = MQTransactionTracerUtil.getJMSMessageID(jmsMessageObject);

										String correlationID = MQTransactionTracerUtil.getJMSCorrelationID(jmsMessageObject);

										MQTransactionTracerUtil.addToCorrelation(getAgent(),messageID,correlationID);

									}
								}
							}
					} catch (Exception e) {
										fLogger.debug(kModule, e.getMessage(),e);
					}
	}


}
