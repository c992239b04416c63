/*
 * Adds a cross-process correlation identifier to messages passed to a traced MQ put call. When
 * header insertion is enabled and MQ V6 does not appear present, startTrace picks the message
 * argument by parameter count and builds a fresh outgoing correlation id. It stores that id on the
 * message as a string property through a reflected method. The static block prepares the
 * reflection helpers before any instance exists, and finishTrace does nothing.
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

public class MQPutCorrelationTracer extends ASingleMetricTracerFactory {
	
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	
	/**
	 * Tag passed with every debug call, so this tracer's log lines can be told apart from the
	 * other MQ tracers' lines.
	 */
	public static final Module kModule = new Module ("MQPutCorrelationTracer");



	static {
		// Runs once when the class loads, with the loading thread's context class loader, so the
		// reflected method used in startTrace is set up before any trace starts.
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		MQClassLoaderUtil.initialize(classloader);
		Reflection.initialise(classloader);
	}

	
    /**
     * @param agent agent
     * @param attributeListing attributeListing
     * @param probeIdentification probeIdentification
     * @param sample sample
     */
    public MQPutCorrelationTracer(IAgent agent, AttributeListing attributeListing,  ProbeIdentification probeIdentification, Object sample) {
    	super(agent, attributeListing, probeIdentification, sample);
    	fLogger.debug(kModule, "Inside MQPutCorrelationTracer consutructor");
    }

	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}
	
	
    /**
     * @param tracerIndex tracerIndex
     * @param data invocationdata
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    	// Two gates: the property must allow header insertion, and with MQ V6 present the method
    	// returns without touching the message.
    	if(TraceProperties.shouldInsertIntoMQHeader()){
    		if(MonitoredClassFactory.mqV6AppearsToBePresent()){
    			return;
    		}
    		Object  messageObject = null;
    		int parameterCount = data.getInvocationParameterCount();
    		// A one- or two-argument put carries the message in parameter 0. Otherwise it is three
    		// places from the end, so with five parameters the index is 2.
    		if(parameterCount <= 2){
    			messageObject = data.getInvocationParameterAsObject(0);
    		}else{
    			messageObject = data.getInvocationParameterAsObject(parameterCount-3);
    		}
    		
    		fLogger.debug(kModule, "MQ Message Object Class " + (messageObject == null ? "null" : messageObject.getClass().getName()));
    		if(messageObject!=null){
				
    			// A new CorrelationId is built on each put, and its header-stripped outgoing form
    			// is the value stored.
    			CorrelationId correlationId = new CorrelationId();
    			String correlationString =  correlationId.getOutgoingCorrelationIdStrippedForHeader();
    			try{
    			// Any failure of the reflective call is only logged at debug, so startTrace still
    			// returns normally.
    			MQClassLoaderUtil.mMQMessage_setStringProperty.invoke(messageObject, "CorIDForSOAPInvocation", correlationString);
    			}catch(Exception ex){
    				fLogger.debug(kModule,  "Cannot set the correaltion ID " + ex.getMessage(), ex);
    			}
    			
    			// Logged even when setting the property failed.
    			fLogger.debug(kModule, "MQ Put CorrelationString = " + correlationString);
    		}
    	}   	
    }

    /**
     * @param tracerIndex tracerIndex
     * @param data invocationdata
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	
    }
  
}
