/*
 * Sends four notifications, each carrying an array of components. Add, update and remove describe
 * incremental changes. Reset-all carries the complete set.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Told by the Enterprise Manager when business definitions are added, updated, removed or all
 * replaced.
 */
public interface ITransactionComponentUpdatesCallback extends ICallback
{
	public void transactionComponentAdd(TransactionComponent[] tc) throws ConnectionException;

	public void transactionComponentUpdate(TransactionComponent[] tc) throws ConnectionException;

	public void transactionComponentRemove(TransactionComponent[] tc) throws ConnectionException;

	/**
	 * The array stands for the whole current set rather than a change, so the receiver should drop
	 * whatever it held before.
	 */
	public void transactionComponentResetAll(TransactionComponent[] tcs) throws ConnectionException;
}
