/*
 * Single callback that an acceptor invokes, passing itself, once it has taken the Instrumentation
 * and may be registered.
 */
package com.dorratra.introscope.agent.transformer;

/**
 * Told by an IInstrumentationAcceptor that it has taken the Instrumentation and may be registered.
 */
public interface OnInstrumentationAcceptedCallback
{
	public void onInstrumentationAccepted(IInstrumentationAcceptor acceptor);
}
