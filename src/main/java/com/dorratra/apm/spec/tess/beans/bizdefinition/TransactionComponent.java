/*
 * Holds one component as immutable, serializable data. The constructor sets every field once and
 * the getters return them, including the parameter-rule array that identifies the component's
 * requests.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Serializable;

/**
 * A business transaction component as the Enterprise Manager defines it: its names, its flags and
 * the parameter rules that identify its requests.
 */
public class TransactionComponent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it may be null. Callers that unbox it must check first.
	 */
	private final Long fId;
	private final String fBusinessProcessName;
	private final String fBusinessTransactionName;
	private final String fTransactionComponentName;
	/**
	 * Both flags are Boolean objects and may be null. Unboxing a null one throws
	 * NullPointerException.
	 */
	private final Boolean fIsIdentifying;
	private final Boolean fIsResponseBased;
	private final BizObjectIDParam[] fIdParams;

	public TransactionComponent(Long id, String businessProcessName, String businessTransactionName, String transactionComponentName,
			Boolean isIdentifying, Boolean isResponseBased, BizObjectIDParam[] idParams)
	{
		fId = id;
		fBusinessProcessName = businessProcessName;
		fBusinessTransactionName = businessTransactionName;
		fTransactionComponentName = transactionComponentName;
		fIsIdentifying = isIdentifying;
		fIsResponseBased = isResponseBased;
		// The array is kept as passed, and getIdParams returns that same array. Whoever built the
		// component and every reader share one array and its elements.
		fIdParams = idParams;
	}

	public Long getId()
	{
		return fId;
	}

	public String getBusinessProcessName()
	{
		return fBusinessProcessName;
	}

	public String getBusinessTransactionName()
	{
		return fBusinessTransactionName;
	}

	public String getTransactionComponentName()
	{
		return fTransactionComponentName;
	}

	public Boolean getIsIdentifying()
	{
		return fIsIdentifying;
	}

	public Boolean getIsResponseBased()
	{
		return fIsResponseBased;
	}

	public BizObjectIDParam[] getIdParams()
	{
		return fIdParams;
	}
}
