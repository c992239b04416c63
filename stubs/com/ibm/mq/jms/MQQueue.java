// Stands in for the MQ JMS provider's queue destination: the name of the MQ queue it stands for.
package com.ibm.mq.jms;

import javax.jms.Queue;

public class MQQueue implements Queue
{
	private String baseQueueName;

	public MQQueue(String queueName)
	{
		baseQueueName = queueName;
	}

	public String getQueueName()
	{
		return baseQueueName;
	}

	@Override
	public String toString()
	{
		return "queue:///" + baseQueueName;
	}
}
