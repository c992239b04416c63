// Stand-in for the messaging engine's JMS producer: send puts the message on the destination's queue.
package com.ibm.ws.sib.api.jms.impl;

import java.util.concurrent.BlockingQueue;

public class JmsMsgProducerImpl
{
	private final BlockingQueue<JmsTextMessageImpl> fDestination;

	public JmsMsgProducerImpl(BlockingQueue<JmsTextMessageImpl> destination)
	{
		fDestination = destination;
	}

	public void send(JmsTextMessageImpl message) throws InterruptedException
	{
		fDestination.put(message);
	}
}
