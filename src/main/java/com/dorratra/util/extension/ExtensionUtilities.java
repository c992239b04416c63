/*
 * Loads a plugin's entry-point class through its extension's class loader and checks it before
 * use. The two loadEntryPointClass variants report failures through the feedback channel and
 * return null. createEntryPointClass builds on the basic loader and turns each failure into an
 * exception for the caller. Messages are localized with the localizer passed in.
 */
package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Loads and creates the entry-point classes of plugins.
 */
public final class ExtensionUtilities
{
	private ExtensionUtilities()
	{
	}

	/**
	 * Loads the plugin's entry-point class with its extension's class loader.
	 *
	 * @return the class, or null (after logging an error) if it cannot be loaded
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin)
	{
		String className = plugin.IPlugin_getEntryPointClassName();
		try
		{
			// Passing true runs the class's static initializers now, so a failure there arrives as
			// a LinkageError and is caught below.
			return Class.forName(className, true, plugin.IPlugin_getOwningExtension().IExtension_getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Entry_Point_Class_Not_Found_Error", plugin.IPlugin_getName(), className));
		}
		catch (LinkageError e)
		{
			feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Entry_Point_Class_Not_Found_Error", plugin.IPlugin_getName(), className));
			// A linkage failure also logs the exception itself at verbose level, while a missing
			// class logs only the message.
			feedback.verbose(e);
		}
		return null;
	}

	/**
	 * Loads the plugin's entry-point class and checks it: the plugin must not be written for a
	 * later version than the one given, and the class must be assignable to the expected type.
	 *
	 * @return the class, or null (after logging an error) if it cannot be loaded or fails a check
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int supportedVersion, Class expectedType)
	{
		// The version check comes first, so a plugin that is too new is refused without loading
		// its class. Version 3 with supported 2 fails; 2 with 2 passes.
		if (plugin.IPlugin_getVersion() > supportedVersion)
		{
			feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Plugin_Version_Not_Supported_Error", plugin.IPlugin_getName(),
					String.valueOf(plugin.IPlugin_getVersion()), String.valueOf(supportedVersion)));
			return null;
		}
		Class entryPoint = loadEntryPointClass(feedback, localizer, plugin);
		// A null from loading is passed straight through; the type check runs only on a loaded
		// class.
		if (entryPoint != null && !expectedType.isAssignableFrom(entryPoint))
		{
			feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Entry_Point_Wrong_Type_Error", entryPoint.getName(), expectedType.getName()));
			return null;
		}
		return entryPoint;
	}

	/**
	 * Creates the plugin's entry-point object with its public constructor of the given parameter
	 * types.
	 *
	 * @throws ClassNotFoundException if the class cannot be loaded
	 * @throws ClassCastException if the class is not of the expected type
	 * @throws ReflectiveOperationException if the constructor is missing or fails
	 */
	public static Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class expectedType, Class[] parameterTypes, Object[] arguments)
		throws ReflectiveOperationException
	{
		// A missing class is logged by the loader and then also thrown as ClassNotFoundException.
		// No version check is made on this path.
		Class entryPoint = loadEntryPointClass(feedback, localizer, plugin);
		if (entryPoint == null)
		{
			throw new ClassNotFoundException(plugin.IPlugin_getEntryPointClassName());
		}
		if (!expectedType.isAssignableFrom(entryPoint))
		{
			throw new ClassCastException(entryPoint.getName() + " is not a " + expectedType.getName());
		}
		// getConstructor finds only public constructors. An exception thrown inside the
		// constructor arrives wrapped in InvocationTargetException.
		return entryPoint.getConstructor(parameterTypes).newInstance(arguments);
	}
}
