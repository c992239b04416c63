package com.dorratra.introscope.agent.transformer;

import java.security.ProtectionDomain;

/**
 * Rewrites a class file as it is loaded or redefined. The agent's TransformerAdministrator calls
 * each registered one.
 */
public interface ClassFileTransformer extends ITransformer
{
	/**
	 * @param classLoaderIsAvailable whether loader is the class's real loader (null then means the
	 *        bootstrap loader)
	 * @param className the slashed name, or null
	 * @param classBeingRedefined null when the class is being loaded
	 * @return the new class file, or null to leave it as it is
	 */
	public byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined,
		ProtectionDomain protectionDomain, byte[] classBytes) throws IllegalClassFormatException;
}
