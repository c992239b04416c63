/*
 * Works on the calling thread's SharedCrossProcessData. Each constructor either keeps the thread's
 * id, starts a random one, or adopts an incoming header value. start clears all correlation state
 * before it sets the id. Outgoing calls advance the sequence and the open count through
 * getOutgoingCorrelationIdStrippedForHeader, and decrementCorrelationCount lowers that count
 * again.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.UUID;

import com.dorratra.introscope.agent.blame.ComponentTracer;

/**
 * The correlation id of the calling thread's cross-process transaction, kept in its
 * SharedCrossProcessData. Making one starts an id where the thread has none, or takes the id that
 * came in with a call. In a header an id travels as "&lt;id&gt;;&lt;sequence id&gt;". The id and
 * its sequence belong to the thread's transaction and end with it (ComponentTracer.endTransaction).
 */
public class CorrelationId
{
	private static final char kSequenceSeparator = ';';

	/**
	 * The data is taken once, at construction, so an instance stays tied to the thread that made
	 * it.
	 */
	private final SharedCrossProcessData fData = ComponentTracer.staticGetCrossProcessDataCache();

	/**
	 * Starts a new correlation id if the thread has none.
	 */
	public CorrelationId()
	{
		if (fData.getCorrelationID() == null)
			start(UUID.randomUUID().toString(), null);
	}

	/**
	 * Takes the incoming id if the thread has none.
	 */
	public CorrelationId(String incoming)
	{
		this(incoming, false);
	}

	/**
	 * @param incoming the id in its header form; a null or empty one starts a new id
	 * @param replace whether it replaces the id the thread has
	 */
	public CorrelationId(String incoming, boolean replace)
	{
		if (fData.getCorrelationID() != null && !replace)
			return;
		if (incoming == null || incoming.trim().length() == 0)
		{
			start(UUID.randomUUID().toString(), null);
			return;
		}
		String id = incoming.trim();
		String sequenceId = null;
		// Only the first separator splits the value. Example: "abc;1:2" gives the id "abc" and the
		// sequence "1:2", while "abc;" gives an empty sequence id.
		int separator = id.indexOf(kSequenceSeparator);
		if (separator >= 0)
		{
			sequenceId = id.substring(separator + 1);
			id = id.substring(0, separator);
		}
		start(id, sequenceId);
	}

	/**
	 * The thread's correlation becomes the id with its sequence id (none if null).
	 */
	private void start(String id, String sequenceId)
	{
		// Clearing first drops the sequence id, count and parameters of any earlier correlation,
		// so none of them carry into the new one.
		fData.endCorrelation();
		fData.setCorrelationID(id);
		if (sequenceId != null)
			fData.createSeqID(sequenceId);
	}

	public String getCorrelationId()
	{
		return fData.getCorrelationID();
	}

	/**
	 * The id to send with a new outgoing call: the sequence id moves on by one.
	 */
	public String getOutgoingCorrelationIdStrippedForHeader()
	{
		fData.incrementSequenceId();
		fData.fOutgoingCount++;
		return getCurrentOutgoingCorrelationIdStrippedForHeader();
	}

	/**
	 * The id the last outgoing call was sent with (the incoming one before any).
	 */
	public String getCurrentOutgoingCorrelationIdStrippedForHeader()
	{
		String id = fData.getCorrelationID();
		if (id == null)
			return null;
		return (fData.getSeqID() == null) ? id : id + kSequenceSeparator + fData.getSeqID().getSequenceId();
	}

	/**
	 * One outgoing id fewer is open. Gives the ids still open; the correlation itself ends with the
	 * thread's transaction.
	 */
	public int decrementCorrelationCount()
	{
		// The count never goes below zero, so extra decrements return 0.
		if (fData.fOutgoingCount > 0)
			fData.fOutgoingCount--;
		return fData.fOutgoingCount;
	}
}
