/*
 * Looks up the running agent's transformer administrator once, turning its absence into
 * AutoProbeCreationFailedException. It returns an IntroscopeAutoProbe whose addProbes forwards
 * every class to that administrator.
 */
package com.dorratra.introscope.api.autoprobe;

import java.security.ProtectionDomain;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;

/**
 * Makes the IntroscopeAutoProbe of the agent of this process: it runs the agent's transformers.
 */
public final class IntroscopeAutoProbeFactory
{
	/**
	 * Private, so the class is used only through its static factory method.
	 */
	private IntroscopeAutoProbeFactory()
	{
	}

	/**
	 * @param parameters not used
	 */
	public static IntroscopeAutoProbe createIntroscopeAutoProbe(Object parameters) throws AutoProbeCreationFailedException
	{
		final TransformerAdministrator administrator;
		try
		{
			administrator = AgentShim.getAgent().IAgent_getTransformerAdministrator();
		}
		catch (AgentNotAvailableException e)
		{
			throw new AutoProbeCreationFailedException("No agent runs in this process", e); // $NON-NLS-1$
		}
		return new IntroscopeAutoProbe()
		{
			public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classBytes,
				ProtectionDomain protectionDomain)
			{
				// Converts dotted names to internal ones, so "a.b.C" becomes "a/b/C", and keeps
				// null as null. It passes protectionDomain ahead of classBytes, as transform's
				// parameter order requires.
				return administrator.transform(loader, (className == null) ? null : className.replace('.', '/'), classBeingRedefined,
					protectionDomain, classBytes);
			}
		};
	}
}
