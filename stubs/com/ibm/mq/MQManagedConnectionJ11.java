// Stands in for the MQ client's connection to a queue manager: its connection properties.
package com.ibm.mq;

import java.util.Hashtable;

public class MQManagedConnectionJ11
{
	private Hashtable properties;
	private String qmgrName;

	MQManagedConnectionJ11(String qmgrName, Hashtable properties)
	{
		this.qmgrName = qmgrName;
		this.properties = properties;
	}
}
