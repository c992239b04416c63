// Stands in for the MQ client's environment: the default connection settings.
package com.ibm.mq;

public class MQEnvironment
{
	public static String hostname = "";
	public static int port = 1414;
	public static String channel = "";
}
