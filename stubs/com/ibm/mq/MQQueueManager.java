// Stands in for an MQ queue manager, in process: its local queues hold messages, and a queue opened
// with another queue manager's name sends what is put on it to that queue manager's local queue.
// The first connection that names a queue manager starts it listening at that connection's host and
// port; a connection with an empty name reaches the queue manager listening at its host and port.
// Alias queues are defined by the system property standin.mq.aliases (QM/ALIAS=BASE,...).
package com.ibm.mq;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class MQQueueManager extends MQManagedObject
{
	private static final Map<String, Store> kRunning = new HashMap<String, Store>();
	private static final Map<String, String> kListening = new HashMap<String, String>();
	private static int sDynamicCount;

	private MQManagedConnectionJ11 mqManCon;
	private final Store fStore;
	private boolean fConnected = true;

	/**
	 * Connects with the properties hostname, port and channel.
	 */
	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException
	{
		String address = properties.get("hostname") + ":" + properties.get("port");
		String qm = (queueManagerName == null) ? "" : queueManagerName.trim();
		// Nothing is contacted over the network in this stub; the host and port only key a map
		// inside this process. The MQ client connects to a listener at that address.
		synchronized (kRunning)
		{
			String listening = kListening.get(address);
			if (qm.length() == 0)
			{
				if (listening == null)
					throw new MQException(2, 2059, this); // queue manager not available
				qm = listening;
			}
			else if (listening == null)
				kListening.put(address, qm);
			else if (!listening.equals(qm))
				throw new MQException(2, 2058, this); // queue manager name error
			Store store = kRunning.get(qm);
			if (store == null)
			{
				store = new Store(qm);
				kRunning.put(qm, store);
			}
			fStore = store;
		}
		name = qm;
		mqManCon = new MQManagedConnectionJ11(name, properties);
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
	 * dynamic queue; an alias opens its base queue.
	 */
	public MQQueue accessQueue(String queueName, int openOptions, String queueManagerName, String dynamicQueueName,
			String alternateUserId) throws MQException
	{
		if (!fConnected)
			throw new MQException(2, 2018, this); // connection handle not valid
		String qm = (queueManagerName == null || queueManagerName.trim().length() == 0) ? name : queueManagerName.trim();
		String q = queueName.trim();
		if (!qm.equals(name))
		{
			if ((openOptions & 0xF) != 0)
				throw new MQException(2, 2045, this); // a remote queue can't be opened for input
			return new MQQueue(this, q, q, openOptions, qm, 6, 1);
		}
		if (q.startsWith("SYSTEM.DEFAULT.MODEL") && dynamicQueueName != null && dynamicQueueName.trim().length() != 0)
		{
			synchronized (kRunning)
			{
				q = dynamicQueueName.trim().replace("*", String.valueOf(++sDynamicCount));
			}
			fStore.addDynamic(q);
			return new MQQueue(this, q, q, openOptions, qm, 1, 3);
		}
		String base = aliases().get(name + "/" + q);
		if (base != null)
			return new MQQueue(this, q, base, openOptions, qm, 3, -1);
		return new MQQueue(this, q, q, openOptions, qm, 1, fStore.isDynamic(q) ? 3 : 1);
	}

	private static Map<String, String> aliases()
	{
		Map<String, String> aliases = new HashMap<String, String>();
		String definitions = System.getProperty("standin.mq.aliases", "");
		for (String definition : definitions.split(","))
		{
			int eq = definition.indexOf('=');
			if (eq > 0)
				aliases.put(definition.substring(0, eq).trim(), definition.substring(eq + 1).trim());
		}
		return aliases;
	}

	public void disconnect() throws MQException
	{
		// This stub only clears the flag: queues already opened through this connection still put
		// and get afterwards. A real disconnect ends the connection, and later calls on its queues
		// fail.
		fConnected = false;
	}

	public boolean isConnected()
	{
		return fConnected;
	}

	@Override
	String getString(int selector)
	{
		return (selector == 2015) ? name : null;
	}

	/**
	 * The queue manager a message for queueManagerName goes to.
	 */
	MQQueueManager.Store route(String queueManagerName) throws MQException
	{
		synchronized (kRunning)
		{
			Store target = kRunning.get(queueManagerName);
			if (target == null)
				throw new MQException(2, 2087, this); // unknown remote queue manager
			return target;
		}
	}

	Store store()
	{
		return fStore;
	}

	/**
	 * The local queues and temporary dynamic queue names of one queue manager, shared by its
	 * connections.
	 */
	static final class Store
	{
		private final String fName;
		private final Map<String, LinkedList<MQMessage>> fLocalQueues = new HashMap<String, LinkedList<MQMessage>>();
		private final Set<String> fDynamic = new HashSet<String>();

		Store(String name)
		{
			fName = name;
		}

		String name()
		{
			return fName;
		}

		synchronized void addDynamic(String queueName)
		{
			fDynamic.add(queueName);
		}

		synchronized boolean isDynamic(String queueName)
		{
			return fDynamic.contains(queueName);
		}

		synchronized void deliver(String queueName, MQMessage message)
		{
			LinkedList<MQMessage> q = fLocalQueues.get(queueName);
			if (q == null)
			{
				q = new LinkedList<MQMessage>();
				fLocalQueues.put(queueName, q);
			}
			q.add(message);
			notifyAll();
		}

		/**
		 * The oldest message whose ids match those the model message sets (all zero matches any),
		 * waiting up to waitMillis (negative: without limit) for one; null when none came.
		 */
		synchronized MQMessage take(String queueName, MQMessage model, long waitMillis)
		{
			long end = System.currentTimeMillis() + waitMillis;
			while (true)
			{
				LinkedList<MQMessage> q = fLocalQueues.get(queueName);
				if (q != null)
					for (MQMessage m : q)
						if (matches(model.messageId, m.messageId) && matches(model.correlationId, m.correlationId))
						{
							q.remove(m);
							return m;
						}
				long left = end - System.currentTimeMillis();
				if (waitMillis == 0 || (waitMillis > 0 && left <= 0))
					return null;
				try
				{
					wait(waitMillis < 0 ? 0 : left);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
		}

		synchronized int depth(String queueName)
		{
			LinkedList<MQMessage> q = fLocalQueues.get(queueName);
			return (q == null) ? 0 : q.size();
		}

		private static boolean matches(byte[] wanted, byte[] id)
		{
			boolean any = true;
			for (int i = 0; i < wanted.length; i++)
				any &= (wanted[i] == 0);
			for (int i = 0; i < 24 && !any; i++)
				if (((i < wanted.length) ? wanted[i] : 0) != ((i < id.length) ? id[i] : 0))
					return false;
			return true;
		}
	}
}
