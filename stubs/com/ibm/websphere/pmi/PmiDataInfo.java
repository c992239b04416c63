// Stand-in for the WebSphere PMI description of one statistic: its id and name.
package com.ibm.websphere.pmi;

public class PmiDataInfo
{
	private final int fId;
	private final String fName;

	public PmiDataInfo(int id, String name)
	{
		fId = id;
		fName = name;
	}

	public int getId()
	{
		return fId;
	}

	public String getName()
	{
		return fName;
	}
}
