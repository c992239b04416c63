/*
 * Keeps one QMVO per queue manager object. The value object is built on the first getQMVO call
 * from CAQueueManagerUtils.getQMName, so that name is read only once per object.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The value objects of the queue manager objects seen, one per object.
 */
public final class QMRepository
{
	/**
	 * WeakHashMap keys let an unreferenced queue manager object and its entry be collected. Every
	 * access synchronizes on the map itself.
	 */
	private static final Map<Object, QMVO> kQMVOs = new WeakHashMap<Object, QMVO>();

	private QMRepository()
	{
	}

	public static QMVO getQMVO(Object mqQueueManager)
	{
		synchronized (kQMVOs)
		{
			QMVO vo = kQMVOs.get(mqQueueManager);
			if (vo == null)
			{
				vo = new QMVO(CAQueueManagerUtils.getQMName(mqQueueManager));
				kQMVOs.put(mqQueueManager, vo);
			}
			return vo;
		}
	}
}
