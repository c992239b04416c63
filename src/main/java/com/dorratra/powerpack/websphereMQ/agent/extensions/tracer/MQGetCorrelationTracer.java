/*
 * Runs after an MQ GET and turns a correlation string carried in the received message into the
 * thread's correlation ID. It acts only when reading from the MQ header is enabled, MQ v6 classes
 * do not appear to be present, and no incoming called-by node ID is already cached. The string
 * comes either from the RFH2 correlation property or from a named message property, and that
 * property is always deleted afterwards.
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

public class MQGetCorrelationTracer extends ASingleMetricTracerFactory
{
	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();

	public static final Module kModule = new Module("MQGetCorrelationTracer");
			
	/* Initialize the refection variables used frequently in MQ agent */
	 static
	 {
			        	
		 	// Runs once, when the class is first loaded, so the reflected MQ methods used in
		 	// ITracer_finishTrace are set up from the loading thread's context class loader.
		 	ClassLoader classloader = Thread.currentThread().getContextClassLoader();
    	
		 	MQClassLoaderUtil.initialize(classloader);
	    	
	    	Reflection.initialise(classloader);	     	
	 }
	
	public MQGetCorrelationTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification,Object sample) 
	{
		super(agent, attributeListing, probeIdentification, sample);
		fLogger.debug(kModule,"Inside MQGetCorrelationTracer consutructor");
	}

	protected IDataAccumulator createDataAccumulator(String name) 
	{
		// No accumulator, so this tracer reports no metric; all work is in ITracer_finishTrace.
		return null;
	}

	/**
	 * Intentionally empty; the message only holds its properties once the GET has returned.
	 */
	public void ITracer_startTrace(int agentIndexForThisTracer,
			InvocationData invocationData) 
	{
		
	}

	public void ITracer_finishTrace(int agentIndex,InvocationData data) 
	{		
		if(TraceProperties.shouldReadFromMQHeader())
		{
			
			if(MonitoredClassFactory.mqV6AppearsToBePresent()) 
			{
				return;
			}
			
			// Nothing to do if an incoming called-by node id is already present
			String incomingNodeID = getComponentTracer().getCrossProcessDataCache().getIncomingCalledByNodeId();			
			
			// An existing node ID means correlation was already established for this trace, so the
			// message is left untouched, property included.
			if(incomingNodeID != null && incomingNodeID.trim().length() != 0) 
			{
				fLogger.debug(kModule,"Existing Incoming NodeID = "+incomingNodeID);
				return;
			}
			
			// Parameter 0 is the received message and parameter 1 the get-message options.
			Object messageObject = data.getInvocationParameterAsObject(0);			
			Object mqGetMessageOptions = data.getInvocationParameterAsObject(1);
			
			if(messageObject != null)
			{
				String correlationString = null;
				
				Class invocationObjectClass = messageObject.getClass();
				
				fLogger.debug(kModule,"MQ Message Object Class "+invocationObjectClass.getName());				
				
				try
				{
					
					// The RFH2 path needs both an exact class-name match and options forcing
					// properties into the RFH2 header; otherwise the property is read through the
					// reflected getter.
					if(invocationObjectClass.getName().equals("com.ibm.mq.soap.transport.jms.RFH2Message") && 
							MQTransactionTracerUtil.isGMOSetToForcePropsInRFH2(mqGetMessageOptions))
					{				
						correlationString = MQTransactionTracerUtil.getRFH2MessageCorrelationProperty(messageObject);		
					}
					else
					{
						// read the correlation property from the message
						correlationString = (String)MQClassLoaderUtil.mMQMessage_getStringProperty.invoke(messageObject,"CorIDForSOAPInvocation");				
					}
				}
				catch (InvocationTargetException e) 
				{						
					// An exception thrown by the getter itself is treated as the property being
					// absent.
					fLogger.debug(kModule,"No correaltion property is set up in the message "+e.getMessage());				
				}
				catch (Exception e) 
				{	
					fLogger.debug(kModule,"Cannot get and delete the Correaltion Property "+e.getMessage(),e);				
				}
				finally
				{
					//Delete the correlation property if present or not
					try 
					{
						// Deleted whether the read succeeded or not, so the caller receives the
						// message without this property; any failure here is ignored.
						MQClassLoaderUtil.mMQMessage_deleteProperty.invoke(messageObject,"CorIDForSOAPInvocation");
					} 
					catch (Exception e) 
					{	
						// ignored
					}
				}			
				
				// Setting the correlation ID
				try
				{
					if(correlationString != null && correlationString.trim().length() != 0)
					{		
						// Constructed only for its side effect; the object is discarded.
						new CorrelationId(correlationString, true);						
					}
					else
					{
						fLogger.debug(kModule,"No correlation id in MQ Message");
						
						// With no usable string a default correlation ID is created instead.
						new CorrelationId();
					}
				}
				catch (Exception e) 
				{
					fLogger.warn(kModule,"Exception while setting CorrelationString "+e.getMessage(),e);					
					fLogger.debug(kModule,e.getMessage(),e);					
				}
				
				fLogger.debug(kModule,"MQ Get CorrelationString = "+correlationString);
			}	
		}
	}
}
