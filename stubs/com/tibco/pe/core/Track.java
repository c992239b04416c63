// Stands in for a job's track: its full task name gives the path of process calls, "A>B/x>C/y".
package com.tibco.pe.core;

public class Track
{
	private final StringBuilder fFullTaskName;

	public Track(String processName)
	{
		fFullTaskName = new StringBuilder(processName);
	}

	void enter(String subprocessName, String task)
	{
		fFullTaskName.append('>').append(subprocessName).append('/').append(task);
	}

	void leave()
	{
		fFullTaskName.setLength(fFullTaskName.lastIndexOf(">"));
	}

	public String getFullTaskName()
	{
		return fFullTaskName.toString();
	}
}
