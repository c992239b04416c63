/*
 * Callback given each name parameter together with the name a tracer formatted from it.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Told each name a tracer formats: the name parameter and the formatted result.
 */
public interface IMetricNameFormatListener
{
	public void notifyFormatting(String nameParameter, String result);
}
