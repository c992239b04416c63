/*
 * Application owner value with a shared "Null" sentinel. isNullInstance checks the sentinel by
 * identity, and equality needs both the same name and the same sentinel status.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * An application as owner of app-map nodes and edges; applications are known by name only (id 0).
 */
public class AppDef implements IAppMapOwner, java.io.Serializable
{
	private static final long serialVersionUID = 1L;
	private static final AppDef kNullInstance = new AppDef("Null");

	private final String fName;

	private AppDef(String name)
	{
		fName = name;
	}

	/** A null name gives the null instance. */
	public static AppDef getInstance(String name)
	{
		return (name == null) ? kNullInstance : new AppDef(name);
	}

	public static AppDef getNullInstance()
	{
		return kNullInstance;
	}

	public long getId()
	{
		return 0;
	}

	public String getName()
	{
		return fName;
	}

	public boolean isNullInstance()
	{
		return this == kNullInstance;
	}

	public boolean isDelayedInstance()
	{
		return false;
	}

	public boolean equals(Object o)
	{
		// A separately made AppDef named "Null" has the same hash as the sentinel but is not equal
		// to it, because isNullInstance differs.
		return (o instanceof AppDef) && ((AppDef) o).fName.equals(fName) && ((AppDef) o).isNullInstance() == isNullInstance();
	}

	public int hashCode()
	{
		return fName.hashCode();
	}

	public String toString()
	{
		return fName;
	}
}
