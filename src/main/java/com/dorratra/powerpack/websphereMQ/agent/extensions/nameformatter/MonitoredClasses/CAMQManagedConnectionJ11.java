/*
 * Resolves the host name and queue manager name for a managed connection. The host comes from the
 * "hostname" property via CAMQUtils, and the queue manager name comes from the private "qmgrName"
 * field, with a helper fallback when that field is empty. getQueueName does no lookup and returns
 * the inherited queuename as it stands.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQManagedConnectionJ11 extends PlaceHolder {
	/**
	 * Two separate caches keep a Field for the v6 class and one for any other class, since a Field
	 * can only read instances of the class that declares it.
	 */
	private static Field fMQManagedConnectionJ11_qmgrName = null,
			fMQManagedConnectionJ116_qmgrName = null;
	
	/**
	 * Get Host Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqManConClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getHostName:mqManConClass: " + mqManConClass.getName());

		try {
		    this.hostname = CAMQUtils.getPropertyMQManagedConnection(mqObject, "hostname");
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getHostName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}
		
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getHostName:Host Name: "+this.hostname);		
		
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
		Class mqManConClass =mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getQueueManagerName:classname"+mqManConClass.getName());

		try {        
        	// The exact class name decides which cache is used; any other class, subclasses
        	// included, goes to the second cache.
        	if(mqManConClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQManagedConnectionJ11")){
        		if (fMQManagedConnectionJ116_qmgrName == null) {
        			fMQManagedConnectionJ116_qmgrName = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("qmgrName"));
        		}
        		this.qmname = (String) fMQManagedConnectionJ116_qmgrName.get(mqObject);
        	}
        	else{
        		if (fMQManagedConnectionJ11_qmgrName == null) {
        			fMQManagedConnectionJ11_qmgrName = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("qmgrName"));
        		}
        		this.qmname = (String) fMQManagedConnectionJ11_qmgrName.get(mqObject);
        	}
        	// The assignment inside the condition stores the trimmed value, so " QM1 " becomes
        	// "QM1". A null name, or one that trims to empty, is replaced by the result of
        	// getQueueManagerDetailFromMQManConnJ11.
        	if (this.qmname == null || (this.qmname = this.qmname.trim()).length() == 0) {
        	    this.qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqObject);
            }
		} catch (Exception e) {
	        MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getQueueManagerName:Exception: "+e.getMessage());
	        MQPPLog.getLogger().debug(e);
		}
		
        MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQManagedConnectionJ11:getQueueManagerName:Queue Manager Name: "+this.qmname);		
		
		return this.qmname;
	}
	
	/**
	 * Get Queue Name
	 * @param invocationdata InvocationData
	 * @return String
	 */
	@Override
	public String getQueueName(InvocationData invocationdata) {
		return this.queuename;
	}
}
