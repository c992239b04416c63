package com.dorratra.introscope.agent.trace.cas;

/**
 * A node of the transaction structure: what a traced call records into.
 */
public interface ITransactionElement
{
	/** The metric name (resource path) of the element. */
	public String ITransactionElement_getName();
}
