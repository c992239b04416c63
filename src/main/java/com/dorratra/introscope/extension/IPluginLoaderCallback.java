package com.dorratra.introscope.extension;

/**
 * Told of each extension found for an extension point.
 */
public interface IPluginLoaderCallback
{
	/**
	 * @param configurationElement the registry's description of the extension
	 * @param elementInstance the object the extension's "class" attribute names
	 */
	public void onExtensionFound(Object configurationElement, Object elementInstance);
}
