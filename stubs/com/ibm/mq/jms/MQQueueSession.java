// Stands in for the MQ JMS provider's point-to-point session: it makes the senders and receivers.
package com.ibm.mq.jms;

import javax.jms.JMSException;

import com.ibm.mq.MQQueueManager;

public class MQQueueSession extends MQSession
{
	public MQQueueSession(MQQueueManager qm)
	{
		super(qm);
	}

	public MQQueueSender createSender(MQQueue queue) throws JMSException
	{
		return new MQQueueSender(this, queue);
	}

	public MQQueueReceiver createReceiver(MQQueue queue) throws JMSException
	{
		return new MQQueueReceiver(this, queue);
	}
}
