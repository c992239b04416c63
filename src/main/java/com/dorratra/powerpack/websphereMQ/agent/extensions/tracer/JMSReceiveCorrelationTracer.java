/*
 * When a probed JMS receive or onMessage call finishes, reads an inbound correlation string from
 * the message and turns it into a CorrelationId. This happens only when reading from the MQ header
 * is enabled and no incoming caller node id is cached yet. The string is the
 * "CorIDForSOAPInvocation" property. It is read through cached reflection handles for the two IBM
 * message classes, or through a reflective getStringProperty lookup for any other class. The
 * static initializer prepares those handles with the context class loader, and finishTrace relies
 * on them. startTrace does nothing.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JMSReceiveCorrelationTracer extends ASingleMetricTracerFactory {
	private IModuleFeedbackChannel fLogger;

	public JMSReceiveCorrelationTracer(IAgent agent,
			AttributeListing attributes,
			ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, attributes, probeIdentification, sampleTracedObject);
		fLogger = MQPPLog.getLogger();
		fLogger.debug(kModule, "Inside JMSReceiveCorrelationTracer consutructor");
	}

	static {

		// Runs once when the class loads, using whichever context class loader the loading thread
		// has at that moment.
		ClassLoader classloader =
		Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);

	}


	public static final Module kModule = new Module("JMSReceiveCorrelationTracer");


	@Override
	protected IDataAccumulator createDataAccumulator(String dataAccumulatorType) {
		// Returns null, so no accumulator of the requested type is supplied.
		return null;
	}

	@Override
	public void ITracer_startTrace(int traceContext, InvocationData data) {
	}



	@Override
	public void ITracer_finishTrace(int traceContext, InvocationData data) {

		if (TraceProperties.shouldReadFromMQHeader()) { 

			// A non-blank incoming node id means cross-process data already exists for this call,
			// so the header is not read. Null or whitespace-only ids fall through to the message
			// lookup.
			String incomingNodeID =  getComponentTracer().getCrossProcessDataCache().getIncomingCalledByNodeId();
            if (incomingNodeID == null || incomingNodeID.trim().length() == 0) {
										// Get JMS Message Object for MQ Request Message
										String correlationString = null;
										// A receive call returns the message. onMessage returns
										// nothing, so for it the message is taken from the first
										// argument instead.
										Object messageObject = data.getInvocationReturnValueAsObject();

										if (messageObject == null && data.getProbeInformation().getProbeIdentification().getProbeMethodName().equals("onMessage")) {
											messageObject = data.getInvocationParameterAsObject(0);
										}

										if (messageObject != null) {
											Class messageObjectClass = messageObject.getClass();
											String jmsMessageClassName = messageObjectClass.getName();

											/*
											 * The MQ message object can be
											 * com.ibm.jms.JMSMessage,
											 * com.ibm.msg.client.jms.internal.
											 * JmsMessageImpl or another message type
											 */

											String jmsMessageSuperClassName = messageObjectClass.getSuperclass().getName();
											// The class, its superclass and the superclass's
											// superclass are all compared. The third name is ""
											// when the chain ends, so it matches nothing.
											Class jmsMessageSuper2Class = messageObjectClass.getSuperclass().getSuperclass();
											String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

											fLogger.debug(kModule, "JMS Message Object Class " + messageObjectClass.getName());

											try {
		// A JMSMessage match is checked first and uses its cached getter. A JmsMessageImpl match
		// uses the other cached getter. Anything else has its public getStringProperty(String)
		// looked up on the runtime class for every call.
		if(!jmsMessageClassName.equals("com.ibm.jms.JMSMessage") &&
		!jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") &&
		!jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

		if(!jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") &&
		!jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") &&
		!jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {
		Method mGetStringProperty = messageObjectClass.getMethod("getStringProperty", new Class[] { String.class });
		correlationString = (String) mGetStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation" });
		}else {
		correlationString = (String) MQClassLoaderUtil.mJmsMessageImpl_getStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation" });
		}
		} else {
		correlationString = (String) MQClassLoaderUtil.mJMSMessage_getStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation" });
		}
											} catch (InvocationTargetException ite) {
										fLogger.debug(kModule, "No correaltion property is set up in the message" + ite.getMessage());
											} catch (Exception e) {
											fLogger.debug(kModule, "Cannot get the correlation property " + e.getMessage(), e);
											}

											try {
										// The new CorrelationId is not stored; only its
										// construction matters here. A null or blank string uses
										// the no-argument constructor instead.
										if (correlationString != null && correlationString.trim().length() != 0) {
											new CorrelationId(correlationString, true);

										} else {
										fLogger.debug(kModule, "No correlation id in JMS Message");
										new CorrelationId();
										}
										} catch (Exception e) {
										fLogger.warn(kModule, "Exception while setting CorrelationString " + e.getMessage(), e);
										fLogger.debug(kModule, e.getMessage(), e);
											}

											fLogger.debug(kModule, "JMS Receive CorrelationString = "+ correlationString);
												
										}
								} else {
									fLogger.debug(kModule, "Existing Incoming NodeID = " + incomingNodeID);
								}

		}
	}


}
