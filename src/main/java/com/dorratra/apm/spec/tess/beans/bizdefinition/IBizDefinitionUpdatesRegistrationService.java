/*
 * Calls must come in order. Registering returns an id, and only that id lets a later call change
 * the filters of the same registration.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The Enterprise Manager's service that tells a registered callback of changes to the business
 * definitions that pass the registration's filters.
 */
public interface IBizDefinitionUpdatesRegistrationService extends IMessageService
{
	/**
	 * @return the id of the registration
	 */
	public String registerForComprehensiveTCUpdates(TransactionComponentUpdatesCallbackWrapper callback, SearchFilter[] filters) throws ConnectionException;

	/**
	 * Takes the id from registerForComprehensiveTCUpdates and the new filters for that
	 * registration.
	 */
	public void updateTCSearchFilters(String registrationId, SearchFilter[] filters) throws ConnectionException;
}
