/*
 * Declares a collector of directives files. Entries are added one at a time, and each add can fail
 * with a localizable or I/O error; the whole collection is then read back.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.IOException;
import java.util.Collection;

import com.dorratra.util.text.ALocalizableException;

/**
 * The collection of directives files that a dynamic directives service adds its files to.
 */
public interface IDynamicDirectivesServiceCallback
{
	public void addToCollection(String directiveLocationOrFile) throws ALocalizableException, IOException;

	public Collection getCollection();
}
