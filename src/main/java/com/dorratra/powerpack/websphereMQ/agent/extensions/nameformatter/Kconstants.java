/*
 * A constant interface: classes implementing or referring to it get fixed placeholder strings for
 * metric path segments that could not be resolved.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

/**
 * The names put in a metric path where the host, queue manager, queue or class cannot be found.
 */
public interface Kconstants
{
	public static final String HOST_UNKNOWN = "UnknownHost";
	public static final String QM_UNKNOWN = "UnknownQueueManager";
	public static final String QUEUE_UNKNOWN = "UnknownQueue";
	public static final String CLASS_UNKNOWN = "UnknownClass";
}
