/*
 * Handles an intercepted queue manager object, which is itself the source of the host and queue
 * manager names, so both are read through the utility classes without any reflective field lookup.
 * The queue name comes instead from the intercepted call's arguments, and names that CAQueueUtils
 * reports as dynamic are replaced with one fixed label. Failures in the host or queue manager
 * lookup are logged and leave the value stored before the call.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

public class CAMQQueueManager extends PlaceHolder {

	public CAMQQueueManager() {
		super();
	}

	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueManagerClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueManager:getHostName:" + "mqQueueManagerClass: " + mqQueueManagerClass.getName());

		try
		{
			// The invocation object itself is passed, whereas the other handlers first pull a
			// queue manager out of one of its fields.
			this.hostname = CAMQUtils.getPropertyMQQueueManager(mqObject, "hostname");

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
					 				 "CAMQQueueManager:getHostName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueManager:getHostName:" + "Host Name: " + hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueManager:getQueueManagerName:" + "mqQueueManagerClass: " + mqObject.getClass().getName());

		try
		{
			// Same direct use of the invocation object as in getHostName.
			this.qmname = CAQueueManagerUtils.getQMName(mqObject);

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueueManager:getQueueManagerName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueManager:getQueueManagerName:" + "Queue Manager Name: " + qmname);
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueManager:getQueueName:" + "mqQueueManagerClass: " + mqObject.getClass().getName());

		// The queue name is taken from the invocation parameters; its position depends on the parameter count
        if (invocationdata.getInvocationParameterCount() <= 5) {
            // Example: a call with 3 parameters takes argument 0, one with 6 takes argument 1. The
            // cast is outside any try block, so a non-String argument raises a ClassCastException
            // to the caller.
            this.queuename = (String) invocationdata.getInvocationParameterAsObject(0);
        } else if (invocationdata.getInvocationParameterCount() > 5) {
            this.queuename = (String) invocationdata.getInvocationParameterAsObject(1);
        }

		// Null and blank names skip the dynamic check and are returned as given; names are not
		// trimmed before being returned.
		if (this.queuename != null && this.queuename.trim().length() != 0 && CAQueueUtils.isDynamicQueue(mqObject, this.queuename))
		{
			this.queuename = "Dynamic Queues";
		}

		MQPPLog.getLogger().debug( MQPPLog.getModule(), "CAMQQueueManager:getQueueName:" + "Queue Name: " + queuename);
		return queuename;
	}

}
