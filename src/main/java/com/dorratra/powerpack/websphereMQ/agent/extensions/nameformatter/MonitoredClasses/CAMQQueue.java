/*
 * Reads host, queue manager and queue names from an intercepted queue object by reflection. Two
 * class layouts are told apart by exact class name, the v6 internal queue class and everything
 * else, and each has its own cached static Field objects so a field resolved for one layout is
 * never used on the other. Host and queue manager names both come from the object in the mgr
 * field, which is handed to the utility classes; the queue name comes from the public name field.
 * Exceptions are logged and leave the previously stored value in place.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQQueue extends PlaceHolder {
	/**
	 * Resolved lazily from the class of the first non-v6 queue object seen and reused for every
	 * later non-v6 object.
	 */
	private static Field fMQQueue_mgr = null;
    private static Field fMQManagedObject_name = null;

    // Fields of the v6 internal MQQueue class
    private static Field fMQQueue6_mgr = null;
    private static Field fMQManagedObject6_name = null;


	public CAMQQueue() {
		super();
	}

	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueue:getHostName:" + "mqQueueClass: " + mqQueueClass.getName());

		try {
		    Object mqQueueManagerObject = null;

		    // Matched by exact runtime class name, so a subclass of the v6 class takes the other
		    // branch.
		    if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
		        if (fMQQueue6_mgr == null) {
    				fMQQueue6_mgr = MQClassLoaderUtil.accessible(mqQueueClass.getDeclaredField("mgr"));
    			}

    			mqQueueManagerObject = fMQQueue6_mgr.get(mqObject);

		    } else {
				// The MQSPIQueue step below only happens while the field is unresolved; once
				// cached, the same field is used for every non-v6 class.
				if (fMQQueue_mgr == null) {
				    if (mqQueueClass.getName().equals("com.ibm.mq.MQSPIQueue")) {
				        // For MQSPIQueue the lookup moves one level up, since getDeclaredField
				        // does not search superclasses.
				        mqQueueClass = mqQueueClass.getSuperclass();
				    }
					fMQQueue_mgr = MQClassLoaderUtil.accessible(mqQueueClass.getDeclaredField("mgr"));
				}
				mqQueueManagerObject = fMQQueue_mgr.get(mqObject);
		    }

			// The queue manager object read above is passed to the utility, which extracts the
			// hostname property from it.
			this.hostname = CAMQUtils.getPropertyMQQueueManager(mqQueueManagerObject, "hostname");

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
									"CAMQQueue:getHostName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getHostName:" + "Host Name: " + hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueue:getQueueManagerName:" + "mqQueueClass: " + mqQueueClass.getName());

		try {
		    Object mqQueueManagerObject = null;

		    if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
		        if (fMQQueue6_mgr == null) {
    				fMQQueue6_mgr = MQClassLoaderUtil.accessible(mqQueueClass.getDeclaredField("mgr"));
    			}

    			mqQueueManagerObject = fMQQueue6_mgr.get(mqObject);

			} else {
				if (fMQQueue_mgr == null) {
				    if (mqQueueClass.getName().equals("com.ibm.mq.MQSPIQueue")) {
				        mqQueueClass = mqQueueClass.getSuperclass();
		            }

					fMQQueue_mgr = MQClassLoaderUtil.accessible(mqQueueClass.getDeclaredField("mgr"));
				}
				mqQueueManagerObject = fMQQueue_mgr.get(mqObject);
			}

			this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueue:getQueueManagerName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(MQPPLog.getModule(),
									  "CAMQQueue:getQueueManagerName:" + "Exception: ", e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueue:getQueueManagerName:" + "Queue Manager name: " + qmname);
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueue:getQueueName:" + "mqQueueClass: " + mqQueueClass.getName());

		try {
		    if (mqQueueClass.getName().equals("com.ibm.msg.client.wmq.v6.base.internal.MQQueue")) {
		        if (fMQManagedObject6_name == null) {
    				// getField finds public fields, including inherited ones, so unlike the mgr
    				// lookups no accessibility change is made.
    				fMQManagedObject6_name = mqQueueClass.getField("name");
    			}

    			String tmpQueueName = (String) fMQManagedObject6_name.get(mqObject);
    			// Trimming drops padding, e.g. "ORDERS.IN   " becomes "ORDERS.IN"; a null name
    			// throws here and the catch logs it, leaving the old queuename.
    			this.queuename = tmpQueueName.trim();

			} else {
    			if (fMQManagedObject_name == null) {
    				fMQManagedObject_name = mqQueueClass.getField("name");
    			}

    			String tmpQueueName = (String)fMQManagedObject_name.get(mqObject);
    			this.queuename = tmpQueueName.trim();
			}

			// Every queue that isDynamicQueue reports as dynamic is returned under the same fixed
			// name instead of its own.
			if (this.queuename != null && CAQueueUtils.isDynamicQueue(mqObject, this.queuename)) {
			    this.queuename = "Dynamic Queues";
			}

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(), "CAMQQueue:getQueueName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueue:getQueueName:" + "Queue Name: " + queuename);
		return queuename;
	}
}
