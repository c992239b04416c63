// Stands in for the MQ message descriptor: the header fields of a message.
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQMD
{
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String replyToQueueName = "";
	public String userId = "";
	public String format = "";
	public int report;
	/**
	 * The real MQMD starts priority and persistence at queue-default values.
	 */
	public int persistence;
	public int priority;
	public int expiry = -1;
	public int feedback;
	public int messageType = 8;
	public GregorianCalendar putDateTime;
}
