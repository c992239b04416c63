// Stands in for an MQ queue manager, in process: its local queues hold messages, and a queue opened
// with another queue manager's name sends what is put on it to that queue manager's local queue.
package com.ibm.mq;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager extends MQManagedObject
{
	private static final Map<String, MQQueueManager> kConnected = new HashMap<String, MQQueueManager>();
	private static int sDynamicCount;

	private MQManagedConnectionJ11 mqManCon;
	private final Map<String, LinkedList<MQMessage>> fLocalQueues = new HashMap<String, LinkedList<MQMessage>>();

	/**
	 * Connects with the properties hostname, port and channel.
	 */
	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException
	{
		if (queueManagerName == null || queueManagerName.trim().length() == 0)
			throw new MQException(2, 2058, this); // queue manager name error
		name = queueManagerName.trim();
		mqManCon = new MQManagedConnectionJ11(name, properties);
		synchronized (kConnected)
		{
			kConnected.put(name, this);
		}
	}

	/**
	 * Connects with the settings of MQEnvironment.
	 */
	public MQQueueManager(String queueManagerName) throws MQException
	{
		this(queueManagerName, environment());
	}

	private static Hashtable environment()
	{
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("hostname", MQEnvironment.hostname);
		p.put("port", Integer.valueOf(MQEnvironment.port));
		p.put("channel", MQEnvironment.channel);
		return p;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException
	{
		return accessQueue(queueName, openOptions, "", "", "");
	}

	/**
	 * Opens a queue. A queue manager name other than this one's opens that queue manager's queue
	 * through this one; a model queue with a dynamic name (its '*' replaced) opens a new temporary
	 * dynamic queue.
	 */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName,
			String alternateUserId) throws MQException
	{
		String qm = (queueManagerName == null || queueManagerName.trim().length() == 0) ? name : queueManagerName.trim();
		String q = queueName.trim();
		int definitionType = 1;
		if (q.startsWith("SYSTEM.DEFAULT.MODEL") && dynamicQueueName != null && dynamicQueueName.trim().length() != 0)
		{
			synchronized (kConnected)
			{
				q = dynamicQueueName.trim().replace("*", String.valueOf(++sDynamicCount));
			}
			definitionType = 3;
		}
		if (!qm.equals(name) && (openOptions & 0xF) != 0)
			throw new MQException(2, 2045, this); // a remote queue can't be opened for input
		return new MQQueue(this, q, openOptions, qm, definitionType);
	}

	public void disconnect() throws MQException
	{
		synchronized (kConnected)
		{
			kConnected.remove(name);
		}
	}

	public boolean isConnected()
	{
		synchronized (kConnected)
		{
			return kConnected.get(name) == this;
		}
	}

	@Override
	String getString(int selector)
	{
		return (selector == 2015) ? name : null;
	}

	/**
	 * The queue manager a message for queueManagerName goes to.
	 */
	MQQueueManager route(String queueManagerName) throws MQException
	{
		synchronized (kConnected)
		{
			MQQueueManager target = kConnected.get(queueManagerName);
			if (target == null)
				throw new MQException(2, 2087, this); // unknown remote queue manager
			return target;
		}
	}

	void deliver(String queueName, MQMessage message)
	{
		synchronized (fLocalQueues)
		{
			LinkedList<MQMessage> q = fLocalQueues.get(queueName);
			if (q == null)
			{
				q = new LinkedList<MQMessage>();
				fLocalQueues.put(queueName, q);
			}
			q.add(message);
		}
	}

	MQMessage take(String queueName)
	{
		synchronized (fLocalQueues)
		{
			LinkedList<MQMessage> q = fLocalQueues.get(queueName);
			return (q == null || q.isEmpty()) ? null : q.removeFirst();
		}
	}

	int depth(String queueName)
	{
		synchronized (fLocalQueues)
		{
			LinkedList<MQMessage> q = fLocalQueues.get(queueName);
			return (q == null) ? 0 : q.size();
		}
	}
}
