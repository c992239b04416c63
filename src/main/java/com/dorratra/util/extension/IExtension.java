package com.dorratra.util.extension;

import com.dorratra.util.text.IStringLocalizer;

/**
 * An installed extension: the package that brings one or more plugins.
 */
public interface IExtension
{
	/**
	 * The extension's own localizer, falling back to the given one for keys it does not have.
	 */
	public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback);

	/**
	 * Where the extension was installed from.
	 */
	public String IExtension_getSource();

	/**
	 * The class loader that loads the extension's classes.
	 */
	public ClassLoader IExtension_getClassLoader();
}
