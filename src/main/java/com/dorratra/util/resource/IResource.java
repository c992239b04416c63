/*
 * Describes where a resource lives, whether it is a plain file, and how to read its bytes. It also
 * reaches the resources beside it through a reader and a writer that are relative to it.
 */
package com.dorratra.util.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named resource, such as the agent profile, and access to the resources beside it.
 */
public interface IResource
{
	public String IResource_getLocation();

	public boolean IResource_isFileResource();

	public InputStream IResource_getContents() throws IOException;

	/**
	 * A reader of the resources beside this one; names given to it are relative to this resource.
	 */
	public IResourceReader IResource_getResourceReader();

	/**
	 * A writer of resources beside this one; names given to it are relative to this resource.
	 */
	public IResourceWriter IResource_getResourceWriter();
}
