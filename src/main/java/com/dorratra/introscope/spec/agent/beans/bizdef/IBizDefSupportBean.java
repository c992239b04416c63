package com.dorratra.introscope.spec.agent.beans.bizdef;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

/**
 * Names the business transaction component of a servlet request.
 */
public interface IBizDefSupportBean
{
	/**
	 * @param invocationData the servlet invocation's InvocationData
	 * @param isStartTrace true at the start of the invocation, false at its end
	 * @return null when no definition matches
	 */
	public IBizTrx getBusinessTransactionComponent(Object invocationData, boolean isStartTrace);

	/**
	 * @return true when POST parameters of that URI are not matched
	 */
	public boolean isVetoedPostURI(Object servletURI);
}
