/*
 * Adds no behavior to BaseDINotification; the subclass type alone marks which kind of result the
 * handle serves.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * A notification handle for GroupInstrumentationInfoResults.
 */
public class GroupInstrumentationInfoNotification extends BaseDINotification
{
	public GroupInstrumentationInfoNotification(IBaseDINotification notification)
	{
		super(notification);
	}
}
