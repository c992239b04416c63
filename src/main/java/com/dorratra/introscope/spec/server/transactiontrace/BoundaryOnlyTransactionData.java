/*
 * Builds TransactionComponentData whose start time and duration are always 0. It serves either one
 * boundary component with its callees or a batch whose entries become sub nodes under a fixed
 * resource.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * Transaction data that keeps only the components at the boundaries of a transaction and the
 * edges between them, without times: one component with the components it called, or a batch of
 * such entries reported together.
 */
public class BoundaryOnlyTransactionData extends TransactionComponentData
{
	private static final String kBatchResource = "";

	public BoundaryOnlyTransactionData(String resource, Map parameters, BoundaryOnlyTransactionData[] subNodes)
	{
		super(resource, 0, 0, parameters, subNodes);
	}

	/**
	 * A batch: the entries are its sub nodes.
	 */
	public BoundaryOnlyTransactionData(BoundaryOnlyTransactionData[] entries, Map parameters)
	{
		super(kBatchResource, 0, 0, parameters, entries);
	}

	public BoundaryOnlyTransactionData getSubNode(int index)
	{
		// The cast holds because both constructors take only BoundaryOnlyTransactionData arrays,
		// and a null entry casts to null.
		return (BoundaryOnlyTransactionData) super.getSubNode(index);
	}
}
