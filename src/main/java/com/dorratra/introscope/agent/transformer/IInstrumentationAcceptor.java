/*
 * Lets a transformer receive the Instrumentation as a plain Object and report back through the
 * given callback once it can be registered.
 */
package com.dorratra.introscope.agent.transformer;

/**
 * A transformer that takes the JVM's java.lang.instrument.Instrumentation from the agent and says,
 * through the callback, when it is ready to be registered.
 */
public interface IInstrumentationAcceptor
{
	public void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback);
}
