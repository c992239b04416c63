/*
 * Builds and caches one QueueVO per queue manager object and queue name, filled with the queue
 * manager's name and connection properties. Each new value object also goes on a list that a
 * reader drains. getQueueVO does the lookup under the map's lock and, on a miss, creates, fills,
 * stores and lists the value object in that same locked step, so two threads never make two for
 * one key. QueueRepository also calls fillFromQueueManager for queues reached through a queue
 * manager.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

/**
 * The value objects of queues known only by a queue manager object and a queue name (a put
 * straight on the queue manager), one per queue manager and name.
 */
public final class QueueManagerRepository
{
	/**
	 * Outer keys are weak, so an unreferenced queue manager object drops its whole inner map.
	 * Inner keys are String.valueOf(queueName), so a null name is stored under the text "null".
	 */
	private static final Map<Object, Map<String, QueueVO>> kQueueVOs = new WeakHashMap<Object, Map<String, QueueVO>>();
	// discovery's reader removes from the list while it iterates over it
	private static final List<QueueVO> kNewQueueVOs = new CopyOnWriteArrayList<QueueVO>();

	private QueueManagerRepository()
	{
	}

	public static QueueVO getQueueVO(Object mqQueueManager, String queueName)
	{
		synchronized (kQueueVOs)
		{
			Map<String, QueueVO> byName = kQueueVOs.get(mqQueueManager);
			QueueVO vo = (byName == null) ? null : byName.get(String.valueOf(queueName));
			if (vo != null)
				return vo;
			vo = new QueueVO();
			vo.setQueueName(queueName);
			fillFromQueueManager(vo, mqQueueManager);
			if (byName == null)
			{
				byName = new Hashtable<String, QueueVO>();
				kQueueVOs.put(mqQueueManager, byName);
			}
			byName.put(String.valueOf(queueName), vo);
			kNewQueueVOs.add(vo);
			return vo;
		}
	}

	public static List getQueuevosList()
	{
		return kNewQueueVOs;
	}

	/**
	 * Sets the queue manager's name and, from its connection properties, host, port, channel and
	 * CCSID; a property that cannot be read stays unknown.
	 */
	static void fillFromQueueManager(QueueVO vo, Object mqQueueManager)
	{
		if (mqQueueManager == null)
			return;
		// The name goes through QMRepository, so it is read once per queue manager object however
		// many queues share it.
		vo.setQmName(QMRepository.getQMVO(mqQueueManager).getQMName());
		try
		{
			String host = CAMQUtils.getPropertyMQQueueManager(mqQueueManager, CAMQUtils.HOST_NAME_PROPERTY);
			// An empty host or channel becomes null, while port and CCSID keep -1 when empty. A
			// non-numeric port throws NumberFormatException, caught below, after host and channel
			// are already set and before CCSID is read.
			vo.setHostName(host.length() == 0 ? null : host);
			String channel = CAMQUtils.getPropertyMQQueueManager(mqQueueManager, CAMQUtils.CHANNEL_PROPERTY);
			vo.setChannelName(channel.length() == 0 ? null : channel);
			String port = CAMQUtils.getPropertyMQQueueManager(mqQueueManager, CAMQUtils.PORT_PROPERTY);
			if (port.length() != 0)
				vo.setPort(Integer.parseInt(port));
			String ccsid = CAMQUtils.getPropertyMQQueueManager(mqQueueManager, "CCSID");
			if (ccsid.length() != 0)
				vo.setCCSID(Integer.parseInt(ccsid));
		}
		catch (Exception e)
		{
			MQPPLog.getLogger().debug(MQPPLog.getModule(), "QueueManagerRepository: connection properties not read: " + e);
		}
	}
}
