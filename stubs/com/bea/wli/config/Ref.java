// Stand-in for the service bus's reference to a configured resource (a proxy or business service): its full path and its type.
package com.bea.wli.config;

public class Ref
{
	private final String fTypeId;
	private final String fFullName;

	public Ref(String typeId, String fullName)
	{
		fTypeId = typeId;
		fFullName = fullName;
	}

	public String getFullName()
	{
		return fFullName;
	}

	public String getTypeId()
	{
		return fTypeId;
	}
}
