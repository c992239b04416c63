package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The Enterprise Manager's library of business definitions.
 */
public interface IBizDefinitionLibrary extends IMessageService
{
	/**
	 * @return the components, with their parameter rules, that pass every filter
	 */
	public TransactionComponent[] findComprehensiveTransactionComponents(SearchFilter[] filters) throws ConnectionException;
}
