/*
 * Holds a queue manager's name, fixed when it is built; QMRepository makes one per queue manager
 * object.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.utils;

/**
 * What the extension keeps of a queue manager object: its name.
 */
public class QMVO
{
	private final String fQMName;

	public QMVO(String qmName)
	{
		fQMName = qmName;
	}

	public String getQMName()
	{
		return fQMName;
	}
}
