/*
 * Reaches the Eclipse extension registry entirely through reflection, so this code loads and runs
 * even when those classes are absent. loadPlugins looks up the registry, lists the configuration
 * elements of one extension point, and hands each created instance, together with its element, to
 * the callback.
 */
package com.dorratra.introscope.extension;

import java.lang.reflect.Method;

/**
 * Finds the extensions of an extension point in the OSGi extension registry and creates the object
 * each one's "class" attribute names. Without a registry nothing is found.
 */
public final class PluginLoader
{
	private static final String kRegistryFactory = "org.eclipse.core.runtime.RegistryFactory";

	private PluginLoader()
	{
	}

	public static void loadPlugins(String extensionPointId, IPluginLoaderCallback callback)
	{
		Object[] elements;
		try
		{
			Class factory = Class.forName(kRegistryFactory, true, PluginLoader.class.getClassLoader());
			Object registry = factory.getMethod("getRegistry").invoke(null);
			if (registry == null)
				return;
			elements = (Object[]) registry.getClass().getMethod("getConfigurationElementsFor", String.class).invoke(registry, extensionPointId);
		}
		catch (Exception e)
		{
			// Any failure in reaching the registry, such as the factory class being absent, ends
			// the call silently with no callback made.
			return;
		}
		for (int i = 0; i < elements.length; i++)
		{
			// Each element is created and reported on its own, so one failing extension does not
			// stop the rest; an exception thrown by the callback is caught here as well.
			try
			{
				Method create = elements[i].getClass().getMethod("createExecutableExtension", String.class);
				callback.onExtensionFound(elements[i], create.invoke(elements[i], "class"));
			}
			catch (Exception e)
			{
				// an extension that cannot be created is passed over
			}
		}
	}
}
