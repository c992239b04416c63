package com.dorratra.util.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources by name, relative to the place the reader stands for.
 */
public interface IResourceReader
{
	/**
	 * @throws InvalidResourceException if there is no such resource
	 */
	public InputStream IResourceReader_getResource(String name) throws InvalidResourceException, IOException;

	/**
	 * The full location the name stands for.
	 */
	public String IResourceReader_getResourceLocation(String name);

	/**
	 * Whether the name stands for a list of resources, such as a folder.
	 */
	public boolean IResourceReader_supportsResourceLists(String name);

	/**
	 * The names in the list, relative to it; null if the name is not a list.
	 */
	public String[] IResourceReader_getResourceList(String name);

	/**
	 * A reader relative to the list the name stands for.
	 */
	public IResourceReader IResourceReader_getResourceReader(String name);

	/**
	 * Whether the resource's text is in the platform's encoding rather than in UTF-8.
	 */
	public boolean IResourceReader_isPlatformSpecific(String name);
}
