/*
 * Carries what is known about one queue for discovery: its queue manager's connection details, the
 * queue name, its type and definition type, the base queue's details for an alias, and whether it
 * is dynamic. The repositories in this package fill it through package-private setters, so code in
 * other packages can only read it. Numeric fields start at -1 and keep it when their source had no
 * value; string fields stay null.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

/**
 * What the extension keeps of a queue an application opened: where its queue manager is reached,
 * its type and definition type, and for an alias the base queue's. -1 marks a number not known.
 */
public class QueueVO
{
	private String fHostName;
	/**
	 * Stays -1 when the property is empty, fails to parse, or is not an Integer.
	 */
	private int fPort = -1;
	private String fChannelName;
	private String fQmName;
	private int fCCSID = -1;
	private String fQueueName;
	private int fQueueType = -1;
	private int fQueueDefinitionType = -1;
	private String fBaseQueueName;
	/**
	 * Base fields are set only for an alias queue (type 3) whose base queue was inquired.
	 */
	private int fBaseQueueType = -1;
	private int fBaseQueueDefinitionType = -1;
	/**
	 * False unless QueueRepository.addQueueVO sets it.
	 */
	private boolean fDynamic;

	public String getHostName()
	{
		return fHostName;
	}

	void setHostName(String hostName)
	{
		fHostName = hostName;
	}

	public int getPort()
	{
		return fPort;
	}

	void setPort(int port)
	{
		fPort = port;
	}

	public String getChannelName()
	{
		return fChannelName;
	}

	void setChannelName(String channelName)
	{
		fChannelName = channelName;
	}

	public String getQmName()
	{
		return fQmName;
	}

	void setQmName(String qmName)
	{
		fQmName = qmName;
	}

	public int getCCSID()
	{
		return fCCSID;
	}

	void setCCSID(int ccsid)
	{
		fCCSID = ccsid;
	}

	public String getQueueName()
	{
		return fQueueName;
	}

	void setQueueName(String queueName)
	{
		fQueueName = queueName;
	}

	public int getQueueType()
	{
		return fQueueType;
	}

	void setQueueType(int queueType)
	{
		fQueueType = queueType;
	}

	public int getQueueDefinitionType()
	{
		return fQueueDefinitionType;
	}

	void setQueueDefinitionType(int queueDefinitionType)
	{
		fQueueDefinitionType = queueDefinitionType;
	}

	public String getBaseQueueName()
	{
		return fBaseQueueName;
	}

	void setBaseQueueName(String baseQueueName)
	{
		fBaseQueueName = baseQueueName;
	}

	public int getBaseQueueType()
	{
		return fBaseQueueType;
	}

	void setBaseQueueType(int baseQueueType)
	{
		fBaseQueueType = baseQueueType;
	}

	public int getBaseQueueDefinitionType()
	{
		return fBaseQueueDefinitionType;
	}

	void setBaseQueueDefinitionType(int baseQueueDefinitionType)
	{
		fBaseQueueDefinitionType = baseQueueDefinitionType;
	}

	public boolean isDynamic()
	{
		return fDynamic;
	}

	void setDynamic(boolean dynamic)
	{
		fDynamic = dynamic;
	}

	@Override
	public String toString()
	{
		// Unknown strings print as "null" and unknown numbers as -1. For example, a queue with
		// only names known prints "null:-1/null/QM1/Q1 type=-1 def=-1".
		return fHostName + ":" + fPort + "/" + fChannelName + "/" + fQmName + "/" + fQueueName + " type=" + fQueueType + " def=" + fQueueDefinitionType + (fDynamic ? " dynamic" : "");
	}
}
