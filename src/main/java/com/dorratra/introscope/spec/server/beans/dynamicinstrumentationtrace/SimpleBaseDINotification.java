/*
 * Adds no behavior to BaseDINotification; it wraps a notification without naming any result kind.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle of no particular result kind.
 */
public class SimpleBaseDINotification extends BaseDINotification
{
	public SimpleBaseDINotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
