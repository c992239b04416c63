/*
 * A mutable pair of a distribution list's queue manager object and its name. It has no
 * synchronization, so sharing one instance across threads is left to its callers.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

/**
 * The queue manager of a distribution list and its name, cached per list.
 */
public class MQDistributionListVO
{
	private Object fQueueManager;
	private String fQueueManagerName;

	public Object getQueueManager()
	{
		return fQueueManager;
	}

	public void setQueueManager(Object queueManager)
	{
		fQueueManager = queueManager;
	}

	public String getQueueManagerName()
	{
		return fQueueManagerName;
	}

	public void setQueueManagerName(String queueManagerName)
	{
		fQueueManagerName = queueManagerName;
	}
}
