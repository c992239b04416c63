// Stands in for the CICS resource adapter's CCI connection: a gateway to one CICS server, and the
// unit of work a local transaction holds open on it.
package com.ibm.connector2.cics;

import java.io.IOException;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.LocalTransactionException;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

class ECIConnection implements Connection
{
	private final String fServerName;
	private final JavaGateway fGateway;
	private boolean fInTransaction;
	private int fLuwToken;
	private boolean fClosed;

	ECIConnection(ECIManagedConnectionFactory settings) throws ResourceException
	{
		fServerName = settings.fServerName;
		try
		{
			fGateway = new JavaGateway(settings.fConnectionURL, Integer.parseInt(settings.fPortNumber), null, null);
		}
		catch (IOException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
	}

	public Interaction createInteraction() throws ResourceException
	{
		checkOpen();
		return new ECIInteraction(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		checkOpen();
		return new ECILocalTransaction(this);
	}

	public ConnectionMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("No metadata");
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
		throw new NotSupportedException("No result sets");
	}

	public void close() throws ResourceException
	{
		if (fClosed)
			return;
		fClosed = true;
		try
		{
			fGateway.close();
		}
		catch (IOException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
	}

	String getServerName()
	{
		return fServerName;
	}

	/**
	 * Flows the request, inside the open unit of work if a local transaction is active.
	 *
	 * @return the request's return code
	 */
	int flow(ECIRequest request) throws ResourceException
	{
		checkOpen();
		if (fInTransaction)
		{
			request.Extend_Mode = ECIRequest.ECI_EXTENDED;
			request.Luw_Token = fLuwToken;
		}
		try
		{
			int rc = fGateway.flow(request);
			if (fInTransaction && rc == 0)
				fLuwToken = request.Luw_Token;
			return rc;
		}
		catch (IOException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
	}

	void begin() throws ResourceException
	{
		checkOpen();
		if (fInTransaction)
			throw new LocalTransactionException("A local transaction is already active");
		fInTransaction = true;
		fLuwToken = 0;
	}

	/**
	 * Ends the local transaction with a commit or backout of its unit of work; one in which
	 * nothing was flowed has nothing to end.
	 */
	void end(int extendMode) throws ResourceException
	{
		checkOpen();
		if (!fInTransaction)
			throw new LocalTransactionException("No local transaction is active");
		fInTransaction = false;
		if (fLuwToken == 0)
			return;
		ECIRequest request = new ECIRequest(fServerName, null, null, null, null, extendMode, fLuwToken);
		fLuwToken = 0;
		int rc = flow(request);
		if (rc != 0)
			throw new LocalTransactionException("Unit of work not ended, return code " + rc, String.valueOf(rc));
	}

	private void checkOpen() throws ResourceException
	{
		if (fClosed)
			throw new ResourceException("Connection closed");
	}
}
