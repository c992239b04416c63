// Stands in for the MQ client's per-destination message ids of a distribution list.
package com.ibm.mq;

public class MQMessageTracker
{
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
}
