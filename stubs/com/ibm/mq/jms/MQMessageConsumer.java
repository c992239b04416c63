// Stands in for the MQ JMS provider's message consumer: its session, the JMS queue it receives from
// and the MQ queue that JMS queue is open as.
package com.ibm.mq.jms;

import javax.jms.JMSException;

public class MQMessageConsumer
{
	private static final int kOpenInputAsQueueDefinition = 1;

	private MQSession session;
	private MQQueue queueSpec;
	private com.ibm.mq.MQQueue queue;
	// the topic a subscriber receives from; none for a queue's consumer
	private Object topicSpec;

	MQMessageConsumer(MQSession session, MQQueue destination) throws JMSException
	{
		this.session = session;
		queueSpec = destination;
		queue = session.open(destination, kOpenInputAsQueueDefinition);
	}

	com.ibm.mq.MQQueue queue()
	{
		return queue;
	}
}
