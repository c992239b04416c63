/*
 * Groups properties so that ConfigurationManager, after setting whichever members changed in one
 * reload, calls set() once for the whole group.
 */
package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties that change together: after the changed ones have been set, set() is called once.
 */
public abstract class ConfigurationPropertySet
{
	/**
	 * Read directly by ConfigurationManager, which copies it before each pass.
	 */
	final List<ConfigurationProperty> fProperties = new ArrayList<ConfigurationProperty>();

	public void add(ConfigurationProperty property)
	{
		fProperties.add(property);
	}

	/**
	 * Called once after the properties of the set that changed have been set.
	 */
	public abstract void set();
}
