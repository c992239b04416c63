/*
 * Records dynamic queues as queue manager calls finish, by handing the invocation to
 * QueueRepository when the call passes a non-blank fourth parameter. The start hook is empty and
 * no data accumulator is created, so all the work happens in ITracer_finishTrace. Any exception
 * raised there is logged at debug level and swallowed, so a failure never reaches the traced MQ
 * call.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueRepository;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class QueueVOCacheTracer extends ASingleMetricTracerFactory{

	private IModuleFeedbackChannel fLogger = MQPPLog.getLogger();
	public static final Module kModule = new Module("QueueVOCacheTracer");  

	
	
	public QueueVOCacheTracer(IAgent anAgent, AttributeListing parameters,
			ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(anAgent, parameters, probeIdentification, sampleTracedObject);
		fLogger.debug(kModule, "Inside QueueVOCacheTracer consutructor");

	}

	
	protected IDataAccumulator createDataAccumulator(String anInApp) {
		// No accumulator is created, so this tracer reports no metric of its own.
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	
	}

	protected String getComonentName(InvocationData data) {
		String s =formatParameterizedName(data);
		return s;
	}


	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try{
			// The class name is compared exactly, so a subclass of one of the listed queue manager
			// classes is not matched.
			Object o = data.getInvocationObject();
			String class_name = o.getClass().getName();
			fLogger.debug(kModule, "Invocation object class name: "+class_name);
			// a fourth parameter on the queue manager call names a dynamic queue
			if((class_name.equals("com.ibm.mq.MQQueueManager")||class_name.equals("com.ibm.mq.MQSPIQueueManager")
					|| class_name.equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueueManager")) 
						&& data.getInvocationParameterCount() > 3){
				// The parameter index is zero-based, so index 3 is the fourth parameter, which the
				// count check above guarantees exists.
				Object dynQueueObj =data.getInvocationParameterAsObject(3);
				// A null value or one that is only whitespace is skipped, so nothing is stored for
				// a call without a dynamic queue name.
				if(dynQueueObj != null && (dynQueueObj.toString().trim().length() != 0)){
					fLogger.debug(kModule, "Storing information for dynamic in QueueVO");
					QueueRepository.addQueueVO(data, true);
				}	 
			}
				
		}catch(Exception e){
			// The message is logged with the exception, and tracing continues with the next
			// invocation.
			fLogger.debug(kModule, e.getMessage(), e);
		}
		
	}

}
