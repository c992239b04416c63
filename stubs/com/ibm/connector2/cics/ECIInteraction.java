// Stands in for the CICS resource adapter's ECI interaction: a program call through the
// connection's gateway, the commarea written from the input record and the reply read into the
// output record.
package com.ibm.connector2.cics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.Streamable;

import com.ibm.ctg.client.ECIRequest;

class ECIInteraction implements Interaction
{
	private final ECIConnection fConnection;
	private boolean fClosed;

	ECIInteraction(ECIConnection connection)
	{
		fConnection = connection;
	}

	public void close() throws ResourceException
	{
		fClosed = true;
	}

	public Connection getConnection()
	{
		return fConnection;
	}

	/**
	 * Calls the spec's program with the input record as commarea (padded or cut to the spec's
	 * commarea length); the reply, cut to the reply length, is read into the output record unless
	 * the verb is SYNC_SEND.
	 *
	 * @throws ResourceException with the return code as error code if the call fails
	 */
	public boolean execute(InteractionSpec interactionSpec, Record input, Record output) throws ResourceException
	{
		if (fClosed)
			throw new ResourceException("Interaction closed");
		ECIInteractionSpec spec = (ECIInteractionSpec) interactionSpec;
		byte[] commarea = toBytes(input);
		if (spec.fCommareaLength > 0)
			commarea = Arrays.copyOf(commarea, spec.fCommareaLength);
		ECIRequest request = new ECIRequest(fConnection.getServerName(), null, null, spec.fFunctionName, commarea,
			ECIRequest.ECI_NO_EXTEND, 0);
		request.Transid = spec.fTranName;
		int rc = fConnection.flow(request);
		if (rc != 0)
			throw new ResourceException("CICS program " + spec.fFunctionName + " on " + fConnection.getServerName()
				+ " failed, return code " + rc, String.valueOf(rc));
		if (spec.fInteractionVerb != InteractionSpec.SYNC_SEND && output instanceof Streamable)
		{
			byte[] reply = request.Commarea;
			if (spec.fReplyLength > 0 && reply.length > spec.fReplyLength)
				reply = Arrays.copyOf(reply, spec.fReplyLength);
			try
			{
				((Streamable) output).read(new ByteArrayInputStream(reply));
			}
			catch (IOException e)
			{
				throw new ResourceException(e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * As the three-argument execute, with a copy (clone) of the input record as the output record.
	 */
	public Record execute(InteractionSpec interactionSpec, Record input) throws ResourceException
	{
		Record output;
		try
		{
			output = (Record) input.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
		execute(interactionSpec, input, output);
		return output;
	}

	public ResourceWarning getWarnings() throws ResourceException
	{
		return null;
	}

	public void clearWarnings() throws ResourceException
	{
	}

	private static byte[] toBytes(Record record) throws ResourceException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (record instanceof Streamable)
		{
			try
			{
				((Streamable) record).write(bytes);
			}
			catch (IOException e)
			{
				throw new ResourceException(e.getMessage(), e);
			}
		}
		return bytes.toByteArray();
	}
}
