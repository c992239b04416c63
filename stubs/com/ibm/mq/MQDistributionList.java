// Stands in for an MQ distribution list: its queue manager and destinations.
package com.ibm.mq;

public class MQDistributionList
{
	private MQQueueManager mgr;
	private MQDistributionListItem[] items;

	public MQDistributionList(MQQueueManager mgr, MQDistributionListItem[] items)
	{
		this.mgr = mgr;
		this.items = items;
	}
}
