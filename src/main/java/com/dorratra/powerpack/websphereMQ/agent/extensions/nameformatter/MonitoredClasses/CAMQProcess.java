/*
 * Resolves the host name and queue manager name for an intercepted process object by reading its
 * parentQmgr field reflectively and handing the queue manager found there to the shared utility
 * classes. Both name methods share one cached static Field, so whichever runs first fixes the
 * lookup for all later calls. Failures are logged and the value stored before the call is
 * returned. The queue name is never looked up here; the inherited value is returned as it stands.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQProcess extends PlaceHolder {

	/**
	 * Shared by all instances and both name methods; it is resolved from the superclass of the
	 * first invocation object seen and then reused without checking the class again.
	 */
	private static Field fMQManagedObject_parentQmgr = null;

	public CAMQProcess() {
		super();
	}

	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		// parentQmgr is looked up on the superclass because getDeclaredField only sees fields
		// declared directly on the class it is called on.
		Class<?> mqProcessSuperClass = mqObject.getClass().getSuperclass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQProcess:getHostName:" + "mqProcessSuperClass: " + mqProcessSuperClass.getName());

		try {
			if (fMQManagedObject_parentQmgr == null) {
				fMQManagedObject_parentQmgr = MQClassLoaderUtil.accessible(mqProcessSuperClass.getDeclaredField("parentQmgr"));
			}
			// Field.get needs mqObject to be an instance of the class that declares the cached
			// field, otherwise it throws and the catch below logs it.
			Object mqQueueManagerObject = fMQManagedObject_parentQmgr.get(mqObject);

			this.hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");

		} catch (Exception e) {
			// On any failure hostname keeps whatever value it held before this call.
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQProcess:getHostName:" + "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQProcess:getHostName:" + "Host Name: " + hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqProcessSuperClass = mqObject.getClass().getSuperclass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQProcess:getQueueManagerName:" + "mqProcessSuperClass: " + mqProcessSuperClass.getName());

		try {
			if (fMQManagedObject_parentQmgr == null) {
				fMQManagedObject_parentQmgr = MQClassLoaderUtil.accessible(mqProcessSuperClass.getDeclaredField("parentQmgr"));
			}
			Object mqQueueManagerObject = fMQManagedObject_parentQmgr.get(mqObject);

			// Same cached field as getHostName, so both names come from the same queue manager
			// object.
			this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
					"CAMQProcess:getQueueManagerName:" + "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQProcess:getQueueManagerName:" + "Queue Manager Name: " + qmname);
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata) {
		// No lookup is done; this returns whatever queuename already holds.
		return queuename;
	}

}
