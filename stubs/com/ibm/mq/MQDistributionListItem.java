// Stands in for one destination of an MQ distribution list.
package com.ibm.mq;

public class MQDistributionListItem
{
	public String queueName = "";
	public String queueManagerName = "";
}
