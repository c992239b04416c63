/*
 * At the start of a probed JMS send, writes a fresh outgoing correlation string into the message
 * as the "CorIDForSOAPInvocation" string property. This happens only when insertion into the MQ
 * header is enabled. For the two IBM message classes, it first reads a propertiesReadOnly flag
 * through reflection handles from MQClassLoaderUtil and clears it before calling the cached
 * setter. For any other class it calls setStringProperty reflectively. Access-related failures set
 * the static javaSecurityEnabled flag, and after that messages whose properties are read-only are
 * skipped. finishTrace does nothing.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.MonitoredClassFactory;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake.Reflection;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JMSSendCorrelationTracer extends ASingleMetricTracerFactory {
	private IModuleFeedbackChannel fLogger;
	/**
	 * Shared by all instances and never reset. It becomes true after the first
	 * IllegalAccessException, SecurityException or InvocationTargetException in startTrace.
	 */
	private static boolean javaSecurityEnabled = false;

	public JMSSendCorrelationTracer(IAgent agent,
			AttributeListing attributes,
			ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, attributes, probeIdentification, sampleTracedObject);
		fLogger = MQPPLog.getLogger();
		fLogger.debug(kModule, "Inside JMSSendCorrelationTracer consutructor");
	}

	static {

		ClassLoader classloader =
		Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);

	}


	public static final Module kModule = new Module("JMSSendCorrelationTracer");


	@Override
	protected IDataAccumulator createDataAccumulator(String dataAccumulatorType) {
		return null;
	}

	@Override
	public void ITracer_startTrace(int traceContext, InvocationData data) {
			if (TraceProperties.shouldInsertIntoMQHeader()) {

													fLogger.debug(kModule, "Invocation Object: " + data.getInvocationObject());

													/****************************
													 * Find the correct message
													 * object for message
													 * insertion
													 ***************************/

													Object messageObject = null;
													int parameterCount = data.getInvocationParameterCount();

													// The argument count picks the message. A count of 1
													// or 4, as in send(Message) or send(Message, int,
													// int, long), uses argument 0. A count of 2 or 5, as
													// in send(Destination, Message, ...), uses argument
													// 1. Any other count leaves messageObject null, and
													// nothing is inserted.
													if (parameterCount == 1 || parameterCount == 4) {
														messageObject = data.getInvocationParameterAsObject(0);

													} else if (parameterCount == 2 || parameterCount == 5) {
														messageObject = data.getInvocationParameterAsObject(1);
													}

													// Set the correlation property
													// on the outgoing message.

													if (messageObject != null) {
														CorrelationId correlationId = null;

														String correlationString;
														// Get the First Time Correlation ID

														// Insert the correlation id stripped for the header into the message

														correlationId = new com.dorratra.introscope.agent.transactiontrace.CorrelationId();

														// A new CorrelationId is built for every send. Only
														// its header-stripped outgoing form is written to
														// the message.
														correlationString = correlationId.getOutgoingCorrelationIdStrippedForHeader();

														Class messageObjectClass = messageObject.getClass();
														String jmsMessageClassName = messageObjectClass.getName();
														String jmsMessageSuperClassName = messageObjectClass.getSuperclass().getName();
														Class jmsMessageSuper2Class = messageObjectClass.getSuperclass().getSuperclass();
														// The superclass chain is matched as in the receive
														// tracer. The third name is "" when the chain ends.
														String jmsMessageSuper2ClassName = jmsMessageSuper2Class != null ? jmsMessageSuper2Class.getName() : "";

														 // Check if 'propertiesReadOnly' is set to true and java security is TRUE - no point in continuing if javaSecurityEnabled is true
									                    try {
														boolean propertiesReadOnly = false;

														Object delegateMessageObject = null;

											 // Any failure while reading the flag leaves
											 // propertiesReadOnly false, so the write is still
											 // attempted.
											 try {


													if(!jmsMessageClassName.equals("com.ibm.jms.JMSMessage") &&
													!jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") &&
												   !jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

													        // Only JmsImpl-family messages have their flag read
													        // in this branch. Other non-JMSMessage classes keep
													        // propertiesReadOnly false.
													        if(jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
														  jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
														 	 jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {

       														 Boolean b = (Boolean)MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.getBoolean(messageObject);
															 propertiesReadOnly = b.booleanValue();

													      }
													}else {
													      // With MQ v7, a JMSMessage's flag is read from its
													      // delegate message; a null delegate leaves the flag
													      // false. Without v7, the flag is read from the
													      // message itself.
													      if(MonitoredClassFactory.mqV7AppearsToBePresent()) {
														   delegateMessageObject = MQClassLoaderUtil.fJMSMessage_delegateMsg.get(messageObject);
														   if (delegateMessageObject != null) {
															   Boolean b = (Boolean)MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.getBoolean(delegateMessageObject);
															   propertiesReadOnly = b.booleanValue();
														   }
													   }else {
														   Boolean b = (Boolean)MQClassLoaderUtil.fJMSMessage_propertiesReadOnly.getBoolean(messageObject);
														   propertiesReadOnly = b.booleanValue();
													  }
													}

											 } catch (Exception e) {
														      // keep the default value
														 fLogger.debug(kModule, "Keeping default value for propertiesReadOnly field due to " + e.getMessage());
												   }


											   // The write is skipped only when properties are
											   // read-only and javaSecurityEnabled is already true.
											   // Take a read-only message while the flag is false:
											   // the read-only field is cleared and the write is
											   // tried. If that throws IllegalAccessException, the
											   // flag becomes true and later read-only messages are
											   // skipped.
											   if (!propertiesReadOnly || !(javaSecurityEnabled)) {
														  if(!jmsMessageClassName.equals("com.ibm.jms.JMSMessage") &&
														!jmsMessageSuperClassName.equals("com.ibm.jms.JMSMessage") &&
														!jmsMessageSuper2ClassName.equals("com.ibm.jms.JMSMessage")) {

														   if(jmsMessageClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
														   jmsMessageSuperClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl") ||
														   jmsMessageSuper2ClassName.equals("com.ibm.msg.client.jms.internal.JmsMessageImpl")) {

														    // The read-only field is cleared before the setter
														    // is called and is not set back afterwards.
														    if(propertiesReadOnly ) {
														    MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.setBoolean(messageObject,false);

													}
														MQClassLoaderUtil.mJmsMessageImpl_setStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation", correlationString });

												  }else{

												     // Other message classes have their public
												     // setStringProperty(String, String) looked up on the
												     // runtime class on every send.
												     Method mSetStringProperty = messageObjectClass.getMethod("setStringProperty", new Class[] { String.class, String.class });
													mSetStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation", correlationString });
					                                       }
												 } else {

												     // The flag is cleared on whichever object it was
												     // read from: the delegate if one was found,
												     // otherwise the message itself.
												     if(propertiesReadOnly) {
												          if(delegateMessageObject !=null) {
												       			MQClassLoaderUtil.fJmsMessageImpl_propertiesReadOnly.setBoolean(delegateMessageObject,false);
												     		 }
												          else {
													    	MQClassLoaderUtil.fJMSMessage_propertiesReadOnly.setBoolean(messageObject,false);
												     		 }
												 }
												     MQClassLoaderUtil.mJMSMessage_setStringProperty.invoke(messageObject, new Object[] { "CorIDForSOAPInvocation", correlationString });
												  }

												} // if propertiesReadOnly
														} catch (IllegalAccessException e) {
                           javaSecurityEnabled = true;
			    fLogger.debug(kModule, "IllegalAccessException: Java Security might be set to TRUE. " + e.getMessage());
						} catch (java.lang.SecurityException se) {
						javaSecurityEnabled = true;
			   						fLogger.debug(kModule, "SecurityException: Java Security might be set to TRUE. " + se.getMessage());
						} catch (InvocationTargetException ite) {
						     javaSecurityEnabled = true;
			     						fLogger.debug(kModule, "InvocationTargetException: Java Security might be set to TRUE. " + ite.getMessage());
													} catch (Exception e) {
														fLogger.debug(kModule,"Exception while setting Correaltion Property " + e.getMessage(), e);
													}
                                                
                           
												fLogger.debug(kModule,  "JMS Send CorrelationString = " + correlationString);
													
													
										}
								}

	}



	@Override
	public void ITracer_finishTrace(int traceContext, InvocationData data) {

	}


}
