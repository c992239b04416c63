/*
 * Pulls the host name, queue manager name and destination name out of an IBM MQ JMS consumer
 * shadow object by reflection, for use in metric names. Each getter accepts only three consumer
 * shadow class names, resolves the private field it needs on the direct superclass, keeps that
 * Field in a static slot, reads it, and hands the value to CAMQUtils or CAQueueUtils. The getters
 * do not depend on each other, but getHostName and getQueueManagerName share the cached jmsProps
 * field. On any exception the getter logs it and returns the inherited hostname, qmname or
 * queuename field as it stood.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.v7;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses.PlaceHolder;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueUtils;

import java.lang.reflect.Field;

public class CAMQ7WMQConsumerShadow extends PlaceHolder {

	/**
	 * Reflective handles are resolved on first use and reused by every instance; a slot is filled
	 * only while it is null, so the first class that fills it decides which declaring class it
	 * belongs to.
	 */
	private static Field fWMQConsumerShadow_destination = null;
	private static Field fWMQConsumerShadow_jmsProps = null;
	private static Field fWMQDestination_destType = null;
	private static Field fWMQDestination_isTemporary = null;

	@Override
	public String getHostName(InvocationData iData) {

		Object wmqConsumerShadowObject = iData.getInvocationObject();

		Class wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getHostName:wmqConsumerShadowClass "
						+ wmqConsumerShadowClass.getName());

		try {
			Object jmsPropsObject = null;
			// For any class name outside these three, jmsPropsObject stays null and that null is
			// passed to getWMQObjectProperty.
			if (wmqConsumerShadowClassName
					.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow")) {
				// All three shadow classes read jmsProps through their common superclass, so one
				// cached Field serves them all.
				if (fWMQConsumerShadow_jmsProps == null) {
					// Get super class for WMQConsumerShadow class
					wmqConsumerShadowClass = wmqConsumerShadowClass
							.getSuperclass();
					fWMQConsumerShadow_jmsProps = MQClassLoaderUtil.accessible(wmqConsumerShadowClass
							.getDeclaredField("jmsProps"));
				}
				jmsPropsObject = fWMQConsumerShadow_jmsProps
						.get(wmqConsumerShadowObject);
			}
			hostname = CAMQUtils.getWMQObjectProperty(jmsPropsObject,
					"XMSC_WMQ_HOST_NAME");
		} catch (Exception oEx) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getHostName:Exception: "
							+ oEx.getMessage());
			MQPPLog.getLogger().debug(oEx);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getHostName:Host Name: " + hostname);

		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData iData) {

		Object wmqConsumerShadowObject = iData.getInvocationObject();

		Class wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueManagerName:mqFacadeListnerClass "
						+ wmqConsumerShadowClassName);

		try {
			Object wmqDestinationObject = null;
			if (wmqConsumerShadowClassName
					.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow")) {
				if (fWMQConsumerShadow_jmsProps == null) {
					// Get super class for WMQConsumerShadow class
					wmqConsumerShadowClass = wmqConsumerShadowClass
							.getSuperclass();
					fWMQConsumerShadow_jmsProps = MQClassLoaderUtil.accessible(wmqConsumerShadowClass
							.getDeclaredField("jmsProps"));
				}
				// This reads jmsProps, the same property holder as in getHostName, not a
				// destination; only the property key differs.
				wmqDestinationObject = fWMQConsumerShadow_jmsProps
						.get(wmqConsumerShadowObject);
			}
			qmname = CAMQUtils.getWMQObjectProperty(wmqDestinationObject,
					"XMSC_WMQ_QUEUE_MANAGER");
		} catch (Exception oEx) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getQueueManagerName:Exception: "
							+ oEx.getMessage());
			MQPPLog.getLogger().debug(oEx);
		}
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueManagerName:Queue Manager Name: "
						+ qmname);
		return qmname;
	}

	@Override
	public String getQueueName(InvocationData iData) {

		// Defaults apply when the destination is null or not a WMQDestination, giving "Queues|"
		// plus the current queuename.
		boolean isQueue = true;
		boolean isTempQueue = false;

		Object wmqConsumerShadowObject = iData.getInvocationObject();

		Class wmqConsumerShadowClass = wmqConsumerShadowObject.getClass();
		String wmqConsumerShadowClassName = wmqConsumerShadowClass.getName();
		MQPPLog.getLogger().debug(
				MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueName:mqFacadeListnerClass "
						+ wmqConsumerShadowClassName);

		try {
			Object wmqDestination = null;
			if (wmqConsumerShadowClassName
					.equals("com.ibm.msg.client.wmq.internal.WMQConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow")
					|| wmqConsumerShadowClassName
							.equals("com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow")) {
				if (fWMQConsumerShadow_destination == null) {
					// Get super class for WMQConsumerShadow class
					wmqConsumerShadowClass = wmqConsumerShadowClass
							.getSuperclass();
					fWMQConsumerShadow_destination = MQClassLoaderUtil.accessible(wmqConsumerShadowClass
							.getDeclaredField("destination"));
				}
				wmqDestination = fWMQConsumerShadow_destination
						.get(wmqConsumerShadowObject);
			}
			if (wmqDestination != null) {
				Class wmqDestinationClass = wmqDestination.getClass();
				String wmqDestinationClassName = wmqDestinationClass.getName();
				if (wmqDestinationClassName
						.equals("com.ibm.msg.client.wmq.common.internal.WMQDestination")) {
					// The name is read before the type flags, so a later failure leaves this raw
					// name without the Queues| or Topics| prefix.
					queuename = CAQueueUtils.getWMQDestinationName(wmqDestination);
					if (fWMQDestination_destType == null) {
						fWMQDestination_destType = MQClassLoaderUtil.accessible(wmqDestinationClass
								.getDeclaredField("destType"));
					}
					if (fWMQDestination_isTemporary == null) {
						fWMQDestination_isTemporary = MQClassLoaderUtil.accessible(wmqDestinationClass
								.getDeclaredField("isTemporary"));
					}
					// Example: destType 2 with isTemporary false and name "ORDERS" gives
					// "Topics|ORDERS".
					int destType = (Integer) fWMQDestination_destType
							.get(wmqDestination);
					// destType 1 denotes a queue
					isQueue = (destType == 1) ? true
							: false;
					isTempQueue = (Boolean) fWMQDestination_isTemporary
							.get(wmqDestination);
				}
			}
			// Every temporary queue maps to one shared name, dropping its own generated name; a
			// temporary topic still keeps "Topics|" plus its name.
			if (isQueue && isTempQueue) {
				queuename = "Queues|Dynamic Queues";
			} else {
				queuename = (isQueue ? "Queues|"
						: "Topics|") + queuename;
			}
		} catch (Exception oEx) {
			MQPPLog.getLogger().warn(
					MQPPLog.getModule(),
					"CAMQ7WMQConsumerShadow:getQueueName:Exception: "
							+ oEx.getMessage());
			MQPPLog.getLogger().debug(oEx);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(),
				"CAMQ7WMQConsumerShadow:getQueueName:Queue Name: " + queuename);
		return queuename;
	}

}
