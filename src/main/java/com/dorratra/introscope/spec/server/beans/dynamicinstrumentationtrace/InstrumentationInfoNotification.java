/*
 * Adds no behavior to BaseDINotification; the subclass type alone marks which kind of result the
 * handle serves.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle for InstrumentationInfoResults.
 */
public class InstrumentationInfoNotification extends BaseDINotification
{
	public InstrumentationInfoNotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
