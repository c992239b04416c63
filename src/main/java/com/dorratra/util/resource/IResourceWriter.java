package com.dorratra.util.resource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes resources by name, relative to the place the writer stands for.
 */
public interface IResourceWriter
{
	/**
	 * The full location the name stands for.
	 */
	public String IResourceWriter_getResourceLocation(String name);

	/**
	 * A new stream that replaces the resource's contents.
	 *
	 * @throws InvalidResourceException if the resource cannot be written
	 */
	public OutputStream IResourceWriter_getResource(String name) throws InvalidResourceException, IOException;
}
