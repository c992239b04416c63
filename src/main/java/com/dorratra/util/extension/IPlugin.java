/*
 * Describes one plugin to its host: its name, the extension that owns it, the class to create and
 * the interface version it targets.
 */
package com.dorratra.util.extension;

/**
 * One plugin of an extension: a named entry-point class of a given plugin type.
 */
public interface IPlugin
{
	public String IPlugin_getName();

	public IExtension IPlugin_getOwningExtension();

	/**
	 * The fully qualified name of the class the host creates for this plugin.
	 */
	public String IPlugin_getEntryPointClassName();

	/**
	 * The version of the plugin interface the plugin was written for.
	 */
	public int IPlugin_getVersion();
}
