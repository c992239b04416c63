/*
 * Adds no behavior to BaseDINotification; the subclass type alone marks which kind of result the
 * handle serves.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle for plain DynamicInstrumentationResults.
 */
public class DynamicInstrumentationNotification extends BaseDINotification
{
	public DynamicInstrumentationNotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
