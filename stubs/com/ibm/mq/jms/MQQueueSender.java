// Stands in for the MQ JMS provider's queue sender: send puts the message on the MQ queue.
package com.ibm.mq.jms;

import com.ibm.jms.JMSMessage;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;

import javax.jms.JMSException;

public class MQQueueSender extends MQMessageProducer
{
	MQQueueSender(MQSession session, MQQueue queue) throws JMSException
	{
		super(session, queue);
	}

	public void send(JMSMessage message) throws JMSException
	{
		try
		{
			MQMessage m = MQSession.toMQMessage(message);
			queue().put(m, new MQPutMessageOptions());
			message.setJMSMessageID(MQSession.id(m.getMessageId()));
			message.setJMSTimestamp(m.getPutTimeMillis());
		}
		catch (Exception e)
		{
			throw MQSession.failure(e);
		}
	}
}
