/*
 * Caches one QueueVO per traced object (an MQ queue, a JMS destination, or a queue manager for
 * dynamic queues) and queue name. Every newly made value object goes on a list that a reader
 * drains. Each entry point looks up with find and, on a miss, builds the value object and hands it
 * to store, all under the lock on kQueueVOs, so lookup and insert are one step. MQ queues take
 * connection details from their queue manager through QueueManagerRepository.fillFromQueueManager;
 * JMS destinations take them from a property table.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.MQTransactionTracerUtil;

/**
 * The value objects of the queues seen (MQ queue objects and JMS destinations), one per object
 * and queue name. Each new one also goes to the list discovery drains.
 */
public final class QueueRepository
{
	/**
	 * Weak outer keys drop a collected object's entries. Inner keys go through String.valueOf, so
	 * a null name keys as "null".
	 */
	private static final Map<Object, Map<String, QueueVO>> kQueueVOs = new WeakHashMap<Object, Map<String, QueueVO>>();
	// discovery's reader removes from the list while it iterates over it
	private static final List<QueueVO> kNewQueueVOs = new CopyOnWriteArrayList<QueueVO>();

	private QueueRepository()
	{
	}

	/**
	 * The value object of an MQ queue object; qName null takes the queue's own name.
	 */
	public static QueueVO getQueueVO(Object mqQueue, String qName)
	{
		// The name is resolved before the lock is taken, so this read does not run while other
		// threads wait on the map. An explicit qName makes a separate entry from the queue's own
		// name for the same object.
		String name = (qName == null) ? MQTransactionTracerUtil.getQueueName(mqQueue) : qName;
		synchronized (kQueueVOs)
		{
			QueueVO vo = find(mqQueue, name);
			if (vo != null)
				return vo;
			vo = new QueueVO();
			vo.setQueueName(name);
			// If this gives null, fillFromQueueManager and fillBaseQueueTypes both return at once,
			// leaving the queue manager name, the connection fields and the base types unknown.
			Object qm = MQTransactionTracerUtil.getQueueManager(mqQueue);
			QueueManagerRepository.fillFromQueueManager(vo, qm);
			vo.setQueueType(CAQueueUtils.getQueueType(mqQueue));
			vo.setQueueDefinitionType(CAQueueUtils.getQueueDefinitionType(mqQueue));
			// an alias queue (type 3) names its base queue, whose types its queue manager answers
			if (vo.getQueueType() == 3)
			{
				vo.setBaseQueueName(CAQueueUtils.getBaseQueueName(mqQueue));
				fillBaseQueueTypes(vo, qm);
			}
			return store(mqQueue, name, vo);
		}
	}

	/**
	 * Sets the base queue's type and definition type, inquired on the base queue opened through
	 * the alias's queue manager; those not known stay -1.
	 */
	static void fillBaseQueueTypes(QueueVO vo, Object mqQueueManager)
	{
		if (vo.getBaseQueueName() == null || mqQueueManager == null)
			return;
		try
		{
			// The base queue is opened for inquiry through the reflective accessQueue and closed
			// after both reads. Any failure, including the open itself, is only logged at debug
			// level, and fields not yet reached keep -1.
			Object base = MQClassLoaderUtil.mMQQueueManager_accessQueue.invoke(mqQueueManager, vo.getBaseQueueName(),
					Integer.valueOf(CAQueueUtils.QUEUE_INQUIRE));
			vo.setBaseQueueType(CAQueueUtils.getQueueType(base));
			vo.setBaseQueueDefinitionType(CAQueueUtils.getQueueDefinitionType(base));
			MQClassLoaderUtil.mMQQueue_close.invoke(base);
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "QueueRepository: base queue " + vo.getBaseQueueName() + " not inquired: " + e);
		}
	}

	/**
	 * The value object of a JMS destination, with the connection properties of its session
	 * (CAMQUtils.getJMSObjectProperties).
	 */
	public static QueueVO getQueueVO(Object jmsDestination, String qName, Hashtable props)
	{
		synchronized (kQueueVOs)
		{
			QueueVO vo = find(jmsDestination, qName);
			if (vo != null)
				return vo;
			vo = new QueueVO();
			vo.setQueueName(qName);
			Object host = props.get(CAMQUtils.HOST_NAME_PROPERTY);
			vo.setHostName(host == null ? null : host.toString());
			Object channel = props.get(CAMQUtils.CHANNEL_PROPERTY);
			vo.setChannelName(channel == null ? null : channel.toString());
			Object port = props.get(CAMQUtils.PORT_PROPERTY);
			// Only an Integer port is taken. A port that is absent or held as another type leaves
			// -1.
			if (port instanceof Integer)
				vo.setPort(((Integer) port).intValue());
			Object qmName = props.get(CAMQUtils.QUEUEMANAGER_NAME);
			vo.setQmName(qmName == null ? null : qmName.toString());
			// No queue type or definition type is read for a destination, so both stay -1.
			return store(jmsDestination, qName, vo);
		}
	}

	/**
	 * Keeps the dynamic queue a queue manager call names in its fourth parameter (the dynamic
	 * queue name); the invocation object is the queue manager.
	 */
	public static void addQueueVO(InvocationData data, boolean dynamic)
	{
		Object qm = data.getInvocationObject();
		// Index 3 is the fourth parameter. Its text is trimmed, so a blank-padded name keys the
		// same as the trimmed one.
		String name = data.getInvocationParameterAsObject(3).toString().trim();
		synchronized (kQueueVOs)
		{
			QueueVO vo = find(qm, name);
			if (vo == null)
			{
				vo = new QueueVO();
				vo.setQueueName(name);
				QueueManagerRepository.fillFromQueueManager(vo, qm);
				store(qm, name, vo);
			}
			// The flag is set on a value object that was already stored too, so the latest call
			// decides it. This happens under the same lock.
			vo.setDynamic(dynamic);
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "QueueRepository: stored " + vo);
		}
	}

	/**
	 * The value objects made since discovery last drained the list; callers remove what they read.
	 */
	public static List getQueuevosList()
	{
		return kNewQueueVOs;
	}

	/**
	 * Callers must hold the lock on kQueueVOs; find and store take no lock themselves.
	 */
	static QueueVO find(Object key, String name)
	{
		Map<String, QueueVO> byName = kQueueVOs.get(key);
		return (byName == null) ? null : byName.get(String.valueOf(name));
	}

	static QueueVO store(Object key, String name, QueueVO vo)
	{
		Map<String, QueueVO> byName = kQueueVOs.get(key);
		if (byName == null)
		{
			byName = new Hashtable<String, QueueVO>();
			kQueueVOs.put(key, byName);
		}
		byName.put(String.valueOf(name), vo);
		// store runs only on a miss, so each value object is listed once, when its key is first
		// stored.
		kNewQueueVOs.add(vo);
		return vo;
	}

}
