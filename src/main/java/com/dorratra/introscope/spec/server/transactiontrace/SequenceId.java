/*
 * Holds one immutable sequence id string. The no-argument constructor starts at the first call,
 * and the outgoing id adds one level below the current id.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * The position of a call in a transaction that crosses processes, as colon-separated numbers:
 * "1" for the first call, "1:1" for the first call it makes to another process, and so on.
 */
public class SequenceId
{
	private static final String kFirst = "1";

	private final String fSequenceId;

	public SequenceId()
	{
		this(kFirst);
	}

	public SequenceId(String sequenceId)
	{
		fSequenceId = sequenceId;
	}

	public String getSequenceId()
	{
		return fSequenceId;
	}

	/**
	 * The id the process called next starts from: this id followed by ":1".
	 */
	public String getOutgoingSequenceId()
	{
		// For example, id "1:2" gives the outgoing id "1:2:1".
		return fSequenceId + ":" + kFirst;
	}

	/**
	 * The outgoing id as the app-map tracers pass it on ("OutgoingSeqNo"): getOutgoingSequenceId().
	 */
	public String getSequenceIdOutgoingFormat()
	{
		return getOutgoingSequenceId();
	}

	public String toString()
	{
		return fSequenceId;
	}
}
