// Stands in for the MQ client's message header accessors over the descriptor fields.
package com.ibm.mq;

public class MQMsg2 extends MQMD
{
	public byte[] getMessageId()
	{
		return messageId;
	}

	public byte[] getCorrelationId()
	{
		return correlationId;
	}

	public String getReplyToQueueName()
	{
		return replyToQueueName;
	}

	public void setReplyToQueueName(String name)
	{
		replyToQueueName = name;
	}

	public int getReport()
	{
		return report;
	}

	public void setReport(int report)
	{
		this.report = report;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public int getPersistence()
	{
		return persistence;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getExpiry()
	{
		return expiry;
	}

	public long getPutTimeMillis()
	{
		return putDateTime == null ? 0 : putDateTime.getTimeInMillis();
	}

	public int getFeedback()
	{
		return feedback;
	}

	public void setFeedback(int feedback)
	{
		this.feedback = feedback;
	}

	public int getMessageType()
	{
		return messageType;
	}
}
