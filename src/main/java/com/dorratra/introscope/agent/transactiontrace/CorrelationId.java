package com.dorratra.introscope.agent.transactiontrace;

import java.util.UUID;

import com.dorratra.introscope.agent.blame.ComponentTracer;

/**
 * The correlation id of the calling thread's cross-process transaction, kept in its
 * SharedCrossProcessData. Making one starts an id where the thread has none, or takes the id that
 * came in with a call. In a header an id travels as "&lt;id&gt;;&lt;sequence id&gt;". The thread
 * counts the outgoing ids it handed out; when the count comes back to zero the correlation ends.
 */
public class CorrelationId
{
	private static final char kSequenceSeparator = ';';
	private static final ThreadLocal<int[]> sOutgoingCounts = new ThreadLocal<int[]>()
	{
		protected int[] initialValue()
		{
			return new int[1];
		}
	};

	private final SharedCrossProcessData fData = ComponentTracer.staticGetCrossProcessDataCache();

	/**
	 * Starts a new correlation id if the thread has none.
	 */
	public CorrelationId()
	{
		if (fData.getCorrelationID() == null)
			fData.setCorrelationID(UUID.randomUUID().toString());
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
		if (incoming == null || incoming.trim().length() == 0)
		{
			if (fData.getCorrelationID() == null)
				fData.setCorrelationID(UUID.randomUUID().toString());
			return;
		}
		if (fData.getCorrelationID() != null && !replace)
			return;
		String id = incoming.trim();
		int separator = id.indexOf(kSequenceSeparator);
		if (separator >= 0)
		{
			fData.createSeqID(id.substring(separator + 1));
			id = id.substring(0, separator);
		}
		fData.setCorrelationID(id);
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
		sOutgoingCounts.get()[0]++;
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
	 * One outgoing id fewer is open; at none the thread's correlation ends. Gives the ids still open.
	 */
	public int decrementCorrelationCount()
	{
		int[] count = sOutgoingCounts.get();
		if (count[0] > 0)
			count[0]--;
		if (count[0] == 0)
			fData.setCorrelationID(null);
		return count[0];
	}
}
