// Stands in for the XML node of a SOAP fault a BusinessWorks web service answers with: its string value is the fault string.
package com.tibco.bw.soap;

public class FaultNode
{
	private final String fFaultString;

	public FaultNode(String faultString)
	{
		fFaultString = faultString;
	}

	public String getStringValue()
	{
		return fFaultString;
	}
}
