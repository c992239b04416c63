/*
 * Builds an Introscope version printer for one platform monitor, which reads its long and short
 * names from the agent string bundle.
 */
package com.dorratra.introscope.agent.platform;

import com.dorratra.introscope.etc.AIntroscopeVersionPrinter;

/**
 * Prints the name and version of a platform monitor. Its long name is the agent string under the
 * given key, its short name the one under the key followed by "_Short_Name".
 */
public abstract class APlatformMonitorVersionPrinter extends AIntroscopeVersionPrinter {
	private static final String kAgentStrings = "com.dorratra.introscope.agent.properties.AgentStrings"; //$NON-NLS-1$
	private static final String kShortNameSuffix = "_Short_Name"; //$NON-NLS-1$

	protected APlatformMonitorVersionPrinter(String nameKey) {
		// The bundle is found through this abstract class's class loader, not through the loader
		// of the concrete subclass.
		super(new String[] { kAgentStrings }, APlatformMonitorVersionPrinter.class.getClassLoader(), nameKey, nameKey + kShortNameSuffix);
	}
}
