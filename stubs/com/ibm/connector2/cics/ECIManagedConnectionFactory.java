// Stands in for the CICS resource adapter's ECI connection factory settings: where the gateway is
// and which CICS server its connections call.
package com.ibm.connector2.cics;

public class ECIManagedConnectionFactory
{
	String fConnectionURL;
	String fServerName;
	String fPortNumber;
	String fApplid;

	public void setConnectionURL(String url)
	{
		fConnectionURL = url;
	}

	public void setServerName(String serverName)
	{
		fServerName = serverName;
	}

	public void setPortNumber(String portNumber)
	{
		fPortNumber = portNumber;
	}

	/** The client's CICS application id; the stand-in gateway does not check it. */
	public void setApplid(String applid)
	{
		fApplid = applid;
	}

	/**
	 * @return a javax.resource.cci.ConnectionFactory with these settings
	 */
	public Object createConnectionFactory()
	{
		return new ECIConnectionFactory(this);
	}
}
