// Stands in for an open MQ queue: put sends a copy of the message to the queue's queue manager, get
// takes the oldest message there whose ids match the given message's, waiting as the options say.
// An alias queue puts to and gets from its base queue.
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQQueue extends MQDestination
{
	private static final int kOutput = 16;
	private static final int kInputMask = 0xF;
	private static long sMessageCount;

	private static final int kWait = 1;

	private MQQueueManager mgr;
	private final String fResolvedName;
	private final String fTargetQueueManager;
	private final int fQueueType;
	private final int fDefinitionType;

	MQQueue(MQQueueManager mgr, String name, String resolvedName, int openOptions, String targetQueueManager, int queueType,
			int definitionType)
	{
		this.mgr = mgr;
		this.name = name;
		this.openOptions = openOptions;
		fResolvedName = resolvedName;
		fTargetQueueManager = targetQueueManager;
		fQueueType = queueType;
		fDefinitionType = definitionType;
	}

	public void put(MQMessage message) throws MQException
	{
		send(message);
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException
	{
		// The put options are ignored in this stub, unlike the MQ client, where they control
		// things such as syncpoint and whether a new message id is made.
		send(message);
	}

	private void send(MQMessage message) throws MQException
	{
		if ((openOptions & kOutput) == 0)
			throw fail(2039); // not open for output
		MQQueueManager.Store target;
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
		target.deliver(fResolvedName, message.copy());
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
		long wait = ((options.options & kWait) != 0) ? options.waitInterval : 0;
		MQMessage next = mgr.store().take(fResolvedName, message, wait);
		if (next == null)
			throw fail(2033); // no message available
		next.copyInto(message);
		setReason(0);
	}

	public int getCurrentDepth() throws MQException
	{
		return mgr.store().depth(fResolvedName);
	}

	public int getMaximumDepth() throws MQException
	{
		// This stub always gives 5000; the MQ client asks the queue manager for the queue's
		// defined maximum depth.
		return 5000;
	}

	public int getInhibitPut() throws MQException
	{
		// This stub always reports that puts are allowed; the MQ client asks the queue manager for
		// the queue's setting.
		return 0;
	}

	/**
	 * 20: queue type (1 local, 3 alias, 6 remote); 7: definition type (1 predefined, 3 temporary
	 * dynamic).
	 */
	@Override
	protected int getInt(int selector) throws MQException
	{
		if (selector == 20)
			return fQueueType;
		if (selector == 7)
			return fDefinitionType;
		return -1;
	}

	/**
	 * 2015: queue manager name; 2002: an alias's base queue name.
	 */
	@Override
	String getString(int selector)
	{
		if (selector == 2015)
			return fTargetQueueManager;
		return (selector == 2002 && fQueueType == 3) ? fResolvedName : null;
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
