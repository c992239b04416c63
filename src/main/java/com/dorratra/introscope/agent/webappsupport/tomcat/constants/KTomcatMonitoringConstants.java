/*
 * Holds the shared strings for the Tomcat name formatters: the brace-wrapped placeholders they
 * replace in metric names, the constructor method name, the session class name they match, and log
 * message prefixes.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.constants;

public class KTomcatMonitoringConstants {

	public static String kDriverURL = "{driverURI}";

	public static String kContextName = "{ContextName}";
	
	public static String kThreadPoolName = "{ThreadPoolName}";
	
	public static String kInitMethodName = "<init>";
	
	public static String kStandardSessionClassName = "org.apache.catalina.session.StandardSession";
	
	public static String kErrorFormatMessage = "An error occurred while formatting metrics: ";
	
	public static String kErrorMethodInvoke = "An error occurred while invoking method: ";
	
}
