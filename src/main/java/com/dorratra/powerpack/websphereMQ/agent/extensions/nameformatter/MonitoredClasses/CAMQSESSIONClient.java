/*
 * Reports the host and queue manager names for an intercepted MQ session client by reflectively
 * reading the managed connection held in the "mqManCon" field, which is declared on the object's
 * superclass. The host name comes from a property lookup on that connection. The queue manager
 * name comes from its "qmgrName" field, with a fallback when that field is blank. Both Field
 * handles are static, resolved lazily on first use and then reused for every later instance. On
 * any failure the method logs a warning and returns whatever the inherited field already holds.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQSESSIONClient extends PlaceHolder {
	
	/**
	 * Shared by both getters, so whichever runs first resolves it; later calls skip the lookup and
	 * assume every invocation object has the same superclass layout.
	 */
	private static Field fMQSESSION_mqManCon = null;
	private static Field fMQManagedConnectionJ11_qmgrName = null;
	
	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSESSIONClientClass = mqObject.getClass();
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getHostName:mqSESSIONClientClass: "+mqSESSIONClientClass.getName());
		
		try {
			if (fMQSESSION_mqManCon == null) {
				// getDeclaredField does not see inherited fields, so the lookup must be made on
				// the superclass that declares mqManCon.
				fMQSESSION_mqManCon = MQClassLoaderUtil.accessible(
					mqSESSIONClientClass.getSuperclass().getDeclaredField("mqManCon"));
			}
			
			Object mqManConObject = fMQSESSION_mqManCon.get(mqObject);
			
			// Stores into the inherited hostname field, so the result also stays on this instance.
			hostname = CAMQUtils.getPropertyMQManagedConnection(mqManConObject, "hostname");
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQSESSIONClient:getHostName:Exception: "+e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getHostName:Host Name: "+hostname);
		
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class mqSESSIONClientClass = mqObject.getClass();
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getQueueManagerName:mqSESSIONClientClass: "+mqSESSIONClientClass.getName());
		
		try {
			if (fMQSESSION_mqManCon == null) {
				fMQSESSION_mqManCon = MQClassLoaderUtil.accessible(
					mqSESSIONClientClass.getSuperclass().getDeclaredField("mqManCon"));
			}
			
			Object mqManConObject = fMQSESSION_mqManCon.get(mqObject);
			
			// Read the Queue Manager Name from the managed connection
			Class mqManConClass = mqManConObject.getClass();
			
			// Resolved on the runtime class of the connection object, so qmgrName must be declared
			// directly on that class and not on a parent.
			if (fMQManagedConnectionJ11_qmgrName == null) {
				fMQManagedConnectionJ11_qmgrName = MQClassLoaderUtil.accessible(mqManConClass.getDeclaredField("qmgrName"));
			}
			
			qmname = (String) fMQManagedConnectionJ11_qmgrName.get(mqManConObject);
			
			// The trim is written back, so " QM1 " becomes "QM1"; a null or all-blank value takes
			// the fallback path instead.
			if (qmname == null || (qmname = qmname.trim()).length() == 0) {
				// Fall back to the Queue Manager details of the managed connection
				qmname = CAQueueManagerUtils.getQueueManagerDetailFromMQManConnJ11(mqManConObject);
			}				
		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQSESSIONClient:getQueueManagerName:Exception: "+e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQSESSIONClient:getQueueManagerName:Queue Manager Name: "+qmname);
		
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata) {
		// Nothing here reads the session, so this returns the inherited queuename, which starts as
		// QUEUE_UNKNOWN unless something else sets it.
		return queuename;
	}
}
