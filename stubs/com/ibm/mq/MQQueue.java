// Stands in for an open MQ queue: put sends a copy of the message to the queue's queue manager, get
// takes the oldest message there.
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQQueue extends MQDestination
{
	private static final int kOutput = 16;
	private static final int kInputMask = 0xF;
	private static long sMessageCount;

	private MQQueueManager mgr;
	private final String fTargetQueueManager;
	private final int fDefinitionType;

	MQQueue(MQQueueManager mgr, String name, int openOptions, String targetQueueManager, int definitionType)
	{
		this.mgr = mgr;
		this.name = name;
		this.openOptions = openOptions;
		fTargetQueueManager = targetQueueManager;
		fDefinitionType = definitionType;
	}

	public void put(MQMessage message) throws MQException
	{
		send(message);
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException
	{
		send(message);
	}

	private void send(MQMessage message) throws MQException
	{
		if ((openOptions & kOutput) == 0)
			throw fail(2039); // not open for output
		MQQueueManager target;
		try
		{
			target = mgr.route(fTargetQueueManager);
		}
		catch (MQException e)
		{
			throw fail(e.reasonCode);
		}
		if (isZero(message.messageId))
			message.messageId = newMessageId();
		message.putDateTime = new GregorianCalendar();
		target.deliver(name, message.copy());
		setReason(0);
	}

	private MQException fail(int reasonCode)
	{
		setReason(reasonCode);
		return new MQException(2, reasonCode, this);
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException
	{
		if ((openOptions & kInputMask) == 0)
			throw fail(2037); // not open for input
		MQMessage next = mgr.take(name);
		if (next == null)
			throw fail(2033); // no message available
		next.copyInto(message);
		setReason(0);
	}

	public int getCurrentDepth() throws MQException
	{
		return mgr.depth(name);
	}

	public int getMaximumDepth() throws MQException
	{
		return 5000;
	}

	public int getInhibitPut() throws MQException
	{
		return 0;
	}

	/**
	 * 20: queue type (1 local, 6 remote); 7: definition type (1 predefined, 3 temporary dynamic).
	 */
	@Override
	protected int getInt(int selector) throws MQException
	{
		if (selector == 20)
			return fTargetQueueManager.equals(mgr.name) ? 1 : 6;
		if (selector == 7)
			return fDefinitionType;
		return -1;
	}

	@Override
	String getString(int selector)
	{
		return (selector == 2015) ? fTargetQueueManager : null;
	}

	private static boolean isZero(byte[] id)
	{
		for (int i = 0; i < id.length; i++)
			if (id[i] != 0)
				return false;
		return true;
	}

	private static synchronized byte[] newMessageId()
	{
		byte[] id = new byte[24];
		long n = ++sMessageCount;
		long t = System.currentTimeMillis();
		for (int i = 0; i < 8; i++)
		{
			id[i] = (byte) (t >>> (56 - 8 * i));
			id[16 + i] = (byte) (n >>> (56 - 8 * i));
		}
		return id;
	}
}
