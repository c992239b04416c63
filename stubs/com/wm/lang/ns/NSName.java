// Stands in for the webMethods Integration Server's NSName: the namespace name of a service, "folder:service".
package com.wm.lang.ns;

public class NSName
{
	private final String fValue;

	private NSName(String value)
	{
		fValue = value;
	}

	public static NSName create(String value)
	{
		return new NSName(value);
	}

	public String getValue()
	{
		return fValue;
	}

	public String toString()
	{
		return fValue;
	}
}
