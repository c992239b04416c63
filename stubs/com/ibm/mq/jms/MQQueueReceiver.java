// Stands in for the MQ JMS provider's queue receiver: receive gets the next message from the MQ
// queue, waiting up to the time given; null when none came.
package com.ibm.mq.jms;

import javax.jms.JMSException;

import com.ibm.jms.JMSMessage;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;

public class MQQueueReceiver extends MQMessageConsumer
{
	private static final int kWait = 1;

	MQQueueReceiver(MQSession session, MQQueue queue) throws JMSException
	{
		super(session, queue);
	}

	public JMSMessage receive(long timeoutMillis) throws JMSException
	{
		MQGetMessageOptions options = new MQGetMessageOptions();
		options.options = kWait;
		// With a timeout of 0 this stub returns at once when the queue is empty, whereas JMS
		// receive(0) waits without limit.
		options.waitInterval = (int) timeoutMillis;
		MQMessage m = new MQMessage();
		try
		{
			queue().get(m, options);
			return MQSession.toJMSMessage(m);
		}
		catch (MQException e)
		{
			if (e.reasonCode == 2033) // no message available
				return null;
			throw MQSession.failure(e);
		}
		catch (Exception e)
		{
			throw MQSession.failure(e);
		}
	}
}
