/*
 * Callback interface; onChange receives the freshly read properties as one IndexedProperties
 * object.
 */
package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Told when the agent configuration has been read again.
 */
public interface IConfigurationListener
{
	public void onChange(IndexedProperties properties);
}
