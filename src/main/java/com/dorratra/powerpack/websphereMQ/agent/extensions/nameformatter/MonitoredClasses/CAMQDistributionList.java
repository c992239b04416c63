/*
 * Resolves the host name and queue manager name for a distribution list by reading its private
 * "mgr" queue-manager field through reflection. It has no queue name of its own, so getQueueName
 * returns the inherited queuename untouched. When TraceProperties.shouldStartDiscovery() is true,
 * getQueueManagerName also calls sendToDiscovery. That method walks the list's items through
 * MQTransactionTracerUtil and logs, for each item, whether a QueueVO was produced. Failures in
 * either step are logged and swallowed, so the caller always gets a value back.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.QueueVO;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.TraceProperties;

import java.lang.reflect.Field;

public class CAMQDistributionList extends PlaceHolder {
	/**
	 * The cached handle to the list's queue manager field is shared by both getters and resolved
	 * from the first object's class.
	 */
	private static Field fMQDistributionList_mgr = null;

	/**
	 * Get Host Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqDistributionListclass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQDistributionList:getHostName:mqDistributionListclass: " + mqDistributionListclass.getName());

		try {
			if (fMQDistributionList_mgr == null) {
				fMQDistributionList_mgr = MQClassLoaderUtil.accessible(mqDistributionListclass.getDeclaredField("mgr"));
			}
			Object mqQueueManagerObject = fMQDistributionList_mgr.get(mqObject);
		    // The host is fetched as the "hostname" property of the queue manager object, not from
		    // the list itself.
		    this.hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQDistributionList:getHostName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}

        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQDistributionList:getHostName:Host Name: "+this.hostname);		

		return this.hostname;
	}
	
	/**
	 * Get QueueManager Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueManagerName(InvocationData invocationdata) {		
		Object mqObject = invocationdata.getInvocationObject();
		Class mqDistributionListclass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQDistributionList:getQueueManagerName:mqDistributionListclass: " + mqDistributionListclass.getName());

		try {
			if (fMQDistributionList_mgr == null) {
				fMQDistributionList_mgr = MQClassLoaderUtil.accessible(mqDistributionListclass.getDeclaredField("mgr"));
			}
			Object mqQueueManagerObject = fMQDistributionList_mgr.get(mqObject);
		    this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);		    	
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQDistributionList:getQueueManagerName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}

		// Send QueueManager details (Hostname, QueueManager Name) for discovery
		if(TraceProperties.shouldStartDiscovery()){
			sendToDiscovery(invocationdata);
		}
		
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQDistributionList:getQueueManagerName:Queue Manager Name: "+this.qmname);		

		return this.qmname;
	}
	
	/**
	 * Get Queue Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueName(InvocationData invocationdata) {
		// No lookup is done; the value is whatever queuename already holds on this instance.
		return this.queuename;
	}
	
	/**
	 * Sends QueueManager Details (Hostname, QueueManager Name)
	 * for discovery
	 * @param data InvocationData
	 */
	private void sendToDiscovery(InvocationData data){
		try{
			Object object = data.getInvocationObject();
			
			QueueVO queueVO =null;
		    Object mqMessage = null,mqPutMessageOptions=null;

			String objectClassName = object.getClass().getName();
			// Parameter index 1 is read as the put-message options, so the work runs only for the
			// exact class com.ibm.mq.MQDistributionList with at least two parameters; otherwise
			// nothing happens.
			int invocationParameterCount = data.getInvocationParameterCount();
		    if(objectClassName.equals("com.ibm.mq.MQDistributionList") && invocationParameterCount>1) {
		    	mqPutMessageOptions = data.getInvocationParameterAsObject(1);
		    	
				MQTransactionTracerUtil.updatePutMessageOptions(mqPutMessageOptions);
				
			    // Get DistributionList QueueManager Object
				Object distributionListQM = MQTransactionTracerUtil.getDistributionListQueueManager(object);

				// Get DistributionList QueueManager Name
				String distributionListQMName = MQTransactionTracerUtil.getDistributionListQueueManagerName(object);
				
		    	Object[] distributionListItems = MQTransactionTracerUtil.getDistributionListItems(object);
		    	// An empty item array skips the loop. A null array throws a NullPointerException,
		    	// which is caught below, and the first failing item ends the loop for the rest.
		    	for(int i=0; i<distributionListItems.length; i++){
					queueVO = MQTransactionTracerUtil.getDistributionListItemQueueVO(object,distributionListItems[i],distributionListQM,distributionListQMName);
			        // A non-null QueueVO is logged at debug level as sent; a null one is logged at
			        // error level as not sent.
			        if(queueVO!=null) {
			        	MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQDistributionList:sendToDiscovery:Host Name: "+this.hostname+ " QueueManager Name: "+this.qmname+ " is sent for discovery.");
			        }
			        else{
			        	MQPPLog.getLogger().error(MQPPLog.getModule(), "CAMQDistributionList:sendToDiscovery:Host Name: "+this.hostname+ " QueueManager Name: "+this.qmname+ " will not be sent for discovery.");
			        }
		    	}		    	        
		    }
		}catch(Exception e){
	        // The exception is logged and not rethrown, so getQueueManagerName still logs and
	        // returns its name.
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQDistributionList:sendToDiscovery:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}
		
	}
	
}
