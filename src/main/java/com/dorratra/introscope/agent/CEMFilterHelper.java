/*
 * A singleton set of business transaction names, checked by isTraceRequestedFor and emptied by
 * connection notifications whenever the connection comes up or goes down.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IServerConnectionNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the business transactions for which the Enterprise Manager asked for transaction traces.
 * The requests belong to a connection: they are dropped when the connection comes up anew or goes
 * down.
 */
public class CEMFilterHelper implements IServerConnectionNotification
{
	private static final CEMFilterHelper kInstance = new CEMFilterHelper();

	/**
	 * A raw synchronized set, so contains and clear are safe from different threads without extra
	 * locking.
	 */
	private final Set fRequestedTransactions = Collections.synchronizedSet(new HashSet());

	private CEMFilterHelper()
	{
	}

	public static CEMFilterHelper getInstance()
	{
		return kInstance;
	}

	public boolean isTraceRequestedFor(String businessTransactionName)
	{
		// A null name answers false without touching the set.
		return businessTransactionName != null && fRequestedTransactions.contains(businessTransactionName);
	}

	public void connectionUp()
	{
		fRequestedTransactions.clear();
	}

	public void connectionDown()
	{
		fRequestedTransactions.clear();
	}
}
