// Stand-in for the WebSphere PMI data descriptor: the path of a module's collection.
package com.ibm.ws.pmi.server;

import java.util.Arrays;

public class DataDescriptor
{
	private final String[] fPath;

	public DataDescriptor(String[] path)
	{
		fPath = path.clone();
	}

	/**
	 * The last element of the path.
	 */
	public String getName()
	{
		return fPath[fPath.length - 1];
	}

	String[] getPath()
	{
		return fPath.clone();
	}

	public String toString()
	{
		return Arrays.toString(fPath);
	}
}
