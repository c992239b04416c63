// Stands in for the MQ JMS provider's message producer: its session, the JMS queue it sends to and
// the MQ queue that JMS queue is open as.
package com.ibm.mq.jms;

import javax.jms.JMSException;

public class MQMessageProducer
{
	private static final int kOpenOutput = 16;

	private MQSession session;
	private MQQueue queueSpec;
	private com.ibm.mq.MQQueue queue;
	// the topic a publisher sends to; none for a queue's producer
	private Object TopicSpec;

	MQMessageProducer(MQSession session, MQQueue destination) throws JMSException
	{
		this.session = session;
		queueSpec = destination;
		queue = session.open(destination, kOpenOutput);
	}

	com.ibm.mq.MQQueue queue()
	{
		return queue;
	}
}
