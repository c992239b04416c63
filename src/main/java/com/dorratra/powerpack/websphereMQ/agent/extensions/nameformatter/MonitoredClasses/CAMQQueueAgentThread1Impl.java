/*
 * Extracts host, queue manager and queue names from an intercepted queue agent thread whose
 * superclass is one of two known agent thread classes, matched by exact name. Each layout has its
 * own cached static Field objects, resolved on first use from that superclass. The host name comes
 * from the jmsConnection field via CAMQUtils, the queue name from qName, and the queue manager
 * name from qmgrName, falling back to the queue manager object in mqQueueManager when qmgrName is
 * null or blank. When the superclass matches neither name, no field is read and stored queue
 * values stay unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.MonitoredClasses;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.MQClassLoaderUtil;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAMQUtils;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils.CAQueueManagerUtils;

import java.lang.reflect.Field;

public class CAMQQueueAgentThread1Impl extends PlaceHolder
{

	/**
	 * Resolved from the non-v6 agent thread superclass; each field in this group is looked up only
	 * when the method that needs it first runs.
	 */
	private static Field fMQQueueAgentThread_jmsConnection = null;
	private static Field fMQQueueAgentThread_mqQueueManager = null;
	private static Field fMQQueueAgentThread_qmgrName = null;
	private static Field fMQQueueAgentThread_qName = null;


	// Fields of the v6 internal MQQueueAgentThread class
	private static Field fMQQueueAgentThread6_jmsConnection = null;
	private static Field fMQQueueAgentThread6_mqQueueManager = null;
	private static Field fMQQueueAgentThread6_qmgrName = null;
	private static Field fMQQueueAgentThread6_qName = null;


	public CAMQQueueAgentThread1Impl() {
		super();
	}

	@Override
	public String getHostName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueAgentThreadImplClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueAgentThread1Impl:getHostName:" + "mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());

		try
		{
			// The fields are declared on the parent agent thread class rather than on the runtime
			// implementation class, so both the name test and the lookups use the superclass.
			Class<?> mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();

			// Stays null when the superclass matches neither known name, and is still passed to
			// getMQConnectionHostName below.
			Object mqConnectionObject = null;

			if (mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_jmsConnection == null)
				{
					fMQQueueAgentThread_jmsConnection = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("jmsConnection"));
				}

				mqConnectionObject = fMQQueueAgentThread_jmsConnection.get(mqObject);

			} else if (mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread")) {
			    if (fMQQueueAgentThread6_jmsConnection == null)
			    {
			        fMQQueueAgentThread6_jmsConnection = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("jmsConnection"));
			    }

			    mqConnectionObject = fMQQueueAgentThread6_jmsConnection.get(mqObject);
			}


			// The connection object, not a queue manager, is what this handler passes to the
			// utility for the host name.
			this.hostname = CAMQUtils.getMQConnectionHostName(mqConnectionObject);

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
									 "CAMQQueueAgentThread1Impl:getHostName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getHostName:" + "Host Name: " + hostname);
		return hostname;
	}

	@Override
	public String getQueueManagerName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueAgentThreadImplClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueAgentThread1Impl:getQueueManagerName:" + "mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());

		try
		{
			Class<?> mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();

			if (mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_qmgrName == null)
				{
					fMQQueueAgentThread_qmgrName = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("qmgrName"));
				}

				String tmpQmgr = (String) fMQQueueAgentThread_qmgrName.get(mqObject);
				this.qmname = tmpQmgr;

				// The assignment inside the condition stores the trimmed name; a null name, or one
				// such as "   " that trims to empty, falls through to reading the queue manager
				// object. Because || short-circuits, trim is never called on null.
				if (this.qmname == null || (this.qmname = this.qmname.trim()).length() == 0 )
				{
					if (fMQQueueAgentThread_mqQueueManager == null)
					{
						fMQQueueAgentThread_mqQueueManager = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("mqQueueManager"));
					}

					Object mqQueueManagerObject = fMQQueueAgentThread_mqQueueManager.get(mqObject);
					this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
				}

			} else if (mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread")) {
			    if (fMQQueueAgentThread6_qmgrName == null)
			    {
			        fMQQueueAgentThread6_qmgrName = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("qmgrName"));
			    }

			    String tmpQmgr = (String) fMQQueueAgentThread6_qmgrName.get(mqObject);
			    this.qmname = tmpQmgr;

			    // Same null-or-blank fallback as the non-v6 branch, using the v6 field cache.
			    if (this.qmname == null || (this.qmname = this.qmname.trim()).length() == 0 )
			    {
			        if (fMQQueueAgentThread6_mqQueueManager == null)
			        {
			            fMQQueueAgentThread6_mqQueueManager = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("mqQueueManager"));
			        }

			        Object mqQueueManagerObject = fMQQueueAgentThread6_mqQueueManager.get(mqObject);
			        this.qmname = CAQueueManagerUtils.getQMName(mqQueueManagerObject);
			    }
			}

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
				 					 "CAMQQueueAgentThread1Impl:getQueueManagerName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		// This post-processing runs even when the lookup above failed, working on whatever qmname
		// held before the call.
		String newQmname = QM_UNKNOWN;

		// Queue manager names are cut to at most 48 characters
		if (this.qmname.length() > 48)
		{
			// Example: a 50-character name keeps characters 0 to 47, then any spaces left at the
			// end of the cut are trimmed.
			newQmname = this.qmname.substring(0, 48).trim();
		}
		else
		{
			newQmname = this.qmname.trim();
		}

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueAgentThread1Impl:getQueueManagerName:" + "Queue Manager Name: " + newQmname);
		return newQmname;
	}

	@Override
	public String getQueueName(InvocationData invocationdata) {
		Object mqObject = invocationdata.getInvocationObject();
		Class<?> mqQueueAgentThreadImplClass = mqObject.getClass();

		MQPPLog.getLogger().debug(MQPPLog.getModule(),
								  "CAMQQueueAgentThread1Impl:getQueueName:" + "mqQueueAgentThreadImplClass: " + mqQueueAgentThreadImplClass.getName());

		try
		{
			Class<?> mqQueueAgentThreadClass = mqQueueAgentThreadImplClass.getSuperclass();

			if (mqQueueAgentThreadClass.getName().equals("com.ibm.mq.jms.MQQueueAgentThread"))
			{
				if (fMQQueueAgentThread_qName == null)
				{
					fMQQueueAgentThread_qName = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("qName"));
				}

				String tmpQueueName = (String)fMQQueueAgentThread_qName.get(mqObject);
				// Padding is trimmed, e.g. "Q1    " becomes "Q1"; a null qName throws here and the
				// catch logs it, leaving the old queuename.
				this.queuename = tmpQueueName.trim();

			} else if (mqQueueAgentThreadClass.getName().equals("com.ibm.msg.client.wmq.v6.jms.internal.MQQueueAgentThread")) {
			    if (fMQQueueAgentThread6_qName == null)
			    {
			        fMQQueueAgentThread6_qName = MQClassLoaderUtil.accessible(mqQueueAgentThreadClass.getDeclaredField("qName"));
			    }

			    String tmpQueueName = (String)fMQQueueAgentThread6_qName.get(mqObject);
			    this.queuename = tmpQueueName.trim();
			}

		} catch (Exception e) {
			MQPPLog.getLogger().warn(MQPPLog.getModule(),
				 					 "CAMQQueueAgentThread1Impl:getQueueName:"+ "Exception: " + e.getMessage());
			MQPPLog.getLogger().debug(e);
		}
		MQPPLog.getLogger().debug(MQPPLog.getModule(), "CAMQQueueAgentThread1Impl:getQueueName:" + "Queue Name: " + queuename);
		// Unlike the queue object handler, no dynamic-queue replacement is applied to this name.
		return queuename;
	}


}
