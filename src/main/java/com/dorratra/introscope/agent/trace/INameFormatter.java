/*
 * Fills call-specific placeholders; a null result makes ATracerFactory's formatted name null.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Fills the placeholders of a metric name that only the call itself can tell.
 */
public interface INameFormatter
{
	public String INameFormatter_format(String name, InvocationData data);
}
