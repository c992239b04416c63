/*
 * Sits between the Enterprise Manager and the agent's callback. Each of the four notifications
 * first checks a closed flag and then forwards the same array to the wrapped callback. After close
 * or closing has run, every notification fails with a ConnectionException that wraps an
 * IllegalStateException, and the callback is never reached.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The handle the Enterprise Manager holds on an agent's ITransactionComponentUpdatesCallback: each
 * call is passed to the callback while the handle is open.
 */
public class TransactionComponentUpdatesCallbackWrapper extends Callback implements ITransactionComponentUpdatesCallback
{
	private final ITransactionComponentUpdatesCallback fCallback;
	/**
	 * Volatile, so a close on one thread is seen by a notification arriving on another thread.
	 */
	private volatile boolean fClosed = false;

	public TransactionComponentUpdatesCallbackWrapper(PostOffice postOffice, ITransactionComponentUpdatesCallback callback)
	{
		// The callback goes both to Callback, along with the post office and its interface type,
		// and to fCallback, which the notification methods call directly.
		super(postOffice, ITransactionComponentUpdatesCallback.class, callback);
		fCallback = callback;
	}

	public void transactionComponentAdd(TransactionComponent[] tc) throws ConnectionException
	{
		checkOpen();
		fCallback.transactionComponentAdd(tc);
	}

	public void transactionComponentUpdate(TransactionComponent[] tc) throws ConnectionException
	{
		checkOpen();
		fCallback.transactionComponentUpdate(tc);
	}

	public void transactionComponentRemove(TransactionComponent[] tc) throws ConnectionException
	{
		checkOpen();
		fCallback.transactionComponentRemove(tc);
	}

	public void transactionComponentResetAll(TransactionComponent[] tcs) throws ConnectionException
	{
		checkOpen();
		fCallback.transactionComponentResetAll(tcs);
	}

	/**
	 * Only delegates to close, so both paths leave the wrapper in the same closed state.
	 */
	public void closing() throws ConnectionException
	{
		close();
	}

	public void close() throws ConnectionException
	{
		// Set before the superclass close, so the flag stays set even if super.close throws.
		fClosed = true;
		super.close();
	}

	private void checkOpen() throws ConnectionException
	{
		if (fClosed)
			throw new ConnectionException(new IllegalStateException("The business definition updates callback is closed"));
	}
}
