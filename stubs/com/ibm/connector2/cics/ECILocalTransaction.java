// Stands in for the CICS resource adapter's local transaction: one CICS unit of work on its
// connection.
package com.ibm.connector2.cics;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

import com.ibm.ctg.client.ECIRequest;

class ECILocalTransaction implements LocalTransaction
{
	private final ECIConnection fConnection;

	ECILocalTransaction(ECIConnection connection)
	{
		fConnection = connection;
	}

	public void begin() throws ResourceException
	{
		fConnection.begin();
	}

	public void commit() throws ResourceException
	{
		fConnection.end(ECIRequest.ECI_COMMIT);
	}

	public void rollback() throws ResourceException
	{
		fConnection.end(ECIRequest.ECI_BACKOUT);
	}
}
