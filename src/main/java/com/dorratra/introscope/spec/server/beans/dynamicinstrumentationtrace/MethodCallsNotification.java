/*
 * Adds no behavior to BaseDINotification; the subclass type alone tells which result kind the
 * handle serves.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle for MethodCallsResults.
 */
public class MethodCallsNotification extends BaseDINotification
{
	public MethodCallsNotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
