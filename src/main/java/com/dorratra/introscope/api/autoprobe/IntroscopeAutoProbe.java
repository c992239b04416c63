package com.dorratra.introscope.api.autoprobe;

import java.security.ProtectionDomain;

/**
 * AutoProbe as a class loader's defineClass, rewritten by an AutoProbe Connector, calls it.
 */
public interface IntroscopeAutoProbe
{
	/**
	 * @return the instrumented class file, or null to define the class as it is
	 */
	public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classBytes, ProtectionDomain protectionDomain);
}
