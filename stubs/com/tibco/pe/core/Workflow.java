// Stands in for a BusinessWorks process definition: the tracers read its name.
package com.tibco.pe.core;

public class Workflow
{
	private final String fName;

	public Workflow(String name)
	{
		fName = name;
	}

	public String getName()
	{
		return fName;
	}
}
