// Stands in for the MQ client's put options.
package com.ibm.mq;

public class MQPutMessageOptions
{
	public int options;
	public int recordFields;
}
