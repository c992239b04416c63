/*
 * Holds only a shared string constant. The private constructor keeps the class from being
 * instantiated.
 */
package com.dorratra.introscope.agent.extensions;

/**
 * Names the agent's extensions share.
 */
public final class KIntroscopeExtensionConstants
{
	/** The parameter that carries the node an outgoing call names as its caller. */
	public static final String kOutgoingNode = "OutgoingNode";

	private KIntroscopeExtensionConstants()
	{
	}
}
