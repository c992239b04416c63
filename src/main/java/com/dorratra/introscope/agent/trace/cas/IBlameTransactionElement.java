package com.dorratra.introscope.agent.trace.cas;

/**
 * The transaction element of a blame point: it counts the calls of its component.
 */
public interface IBlameTransactionElement extends ITransactionElement
{
	/** A call of the component starts. */
	public void IBlameTransactionElement_start();

	/** A call of the component ends after elapsedMillis, with an error noted in it or not. */
	public void IBlameTransactionElement_finish(long elapsedMillis, boolean error);
}
