// Stands in for the CICS resource adapter's CCI connection factory: each connection opens its own
// gateway.
package com.ibm.connector2.cics;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

class ECIConnectionFactory implements ConnectionFactory
{
	private static final long serialVersionUID = 1L;

	private final ECIManagedConnectionFactory fSettings;
	private Reference fReference;

	ECIConnectionFactory(ECIManagedConnectionFactory settings)
	{
		fSettings = settings;
	}

	public Connection getConnection() throws ResourceException
	{
		return new ECIConnection(fSettings);
	}

	/**
	 * This stub always throws here, whereas the real CICS adapter accepts an ECIConnectionSpec
	 * that carries a user id and password.
	 */
	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		throw new NotSupportedException("Connection specs are not supported");
	}

	public RecordFactory getRecordFactory() throws ResourceException
	{
		throw new NotSupportedException("No record factory");
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException
	{
		throw new NotSupportedException("No metadata");
	}

	public void setReference(Reference reference)
	{
		fReference = reference;
	}

	public Reference getReference()
	{
		return fReference;
	}
}
