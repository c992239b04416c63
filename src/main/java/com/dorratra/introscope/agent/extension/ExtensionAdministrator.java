/*
 * Turns profile properties into plugin descriptors and into the extension folder path. Every
 * plugin returned shares one extension object built in the constructor. Its class loader is the
 * one that loaded this class, and its source is the profile folder path. getAgentPluginsByType
 * reads the property on each call and builds new descriptor objects every time, so callers get
 * independent arrays.
 */
package com.dorratra.introscope.agent.extension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The agent's extensions and their plugins. The profile names the entry-point classes of each
 * plugin type as a comma list, introscope.agent.extensions.plugins.&lt;type&gt; (for example
 * "instrument" or "directiveloader"); they are loaded with the agent's class loader. None are named
 * by default.
 */
public class ExtensionAdministrator
{
	public static final String kPluginsPropertyPrefix = "introscope.agent.extensions.plugins.";
	public static final String kDirectoryProperty = "introscope.agent.extensions.directory";
	private static final String kDefaultDirectory = "ext";
	/**
	 * Every plugin descriptor reports this same version.
	 */
	private static final int kPluginVersion = 1;

	private final IndexedProperties fProperties;
	private final File fProfileDirectory;
	private final IExtension fAgentExtension;

	/**
	 * @param profileDirectory the folder relative paths in the profile start from
	 */
	public ExtensionAdministrator(IndexedProperties properties, final File profileDirectory)
	{
		fProperties = properties;
		fProfileDirectory = profileDirectory;
		// The localizer hook hands back the fallback unchanged, so plugins get no localizer of
		// their own.
		fAgentExtension = new IExtension()
		{
			public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback)
			{
				return fallback;
			}

			public String IExtension_getSource()
			{
				return profileDirectory.getPath();
			}

			public ClassLoader IExtension_getClassLoader()
			{
				return ExtensionAdministrator.class.getClassLoader();
			}
		};
	}

	/**
	 * The plugins of that type, in the order the profile names them; empty when there are none.
	 */
	public IPlugin[] getAgentPluginsByType(final String type)
	{
		List<IPlugin> plugins = new ArrayList<IPlugin>();
		String list = fProperties.getTrimmedProperty(kPluginsPropertyPrefix + type);
		if (list != null)
		{
			// Commas split the list, each name is trimmed and empty entries are skipped, so "a,
			// ,b," yields the plugins a and b in that order.
			StringTokenizer tokens = new StringTokenizer(list, ",");
			while (tokens.hasMoreTokens())
			{
				final String className = tokens.nextToken().trim();
				if (className.length() == 0)
					continue;
				// The entry-point class name also serves as the plugin name. A name listed twice
				// yields two plugins.
				plugins.add(new IPlugin()
				{
					public String IPlugin_getName()
					{
						return className;
					}

					public IExtension IPlugin_getOwningExtension()
					{
						return fAgentExtension;
					}

					public String IPlugin_getEntryPointClassName()
					{
						return className;
					}

					public int IPlugin_getVersion()
					{
						return kPluginVersion;
					}
				});
			}
		}
		return plugins.toArray(new IPlugin[plugins.size()]);
	}

	/**
	 * The folder of extensions, introscope.agent.extensions.directory ("ext" beside the profile by
	 * default).
	 */
	public File getAgentExtensionDirectory()
	{
		String name = fProperties.getTrimmedProperty(kDirectoryProperty);
		// A missing or empty property falls back to "ext".
		File directory = new File((name == null || name.length() == 0) ? kDefaultDirectory : name);
		// A relative result is resolved against the profile folder, so "plugins" becomes a
		// subfolder of the profile folder, while an absolute path is returned unchanged.
		return directory.isAbsolute() ? directory : new File(fProfileDirectory, directory.getPath());
	}
}
