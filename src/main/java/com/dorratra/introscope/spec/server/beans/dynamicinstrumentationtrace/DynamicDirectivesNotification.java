/*
 * Adds no behavior to BaseDINotification; the subclass type alone tells which result kind the
 * handle serves.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle for DynamicDirectivesResults.
 */
public class DynamicDirectivesNotification extends BaseDINotification
{
	public DynamicDirectivesNotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
