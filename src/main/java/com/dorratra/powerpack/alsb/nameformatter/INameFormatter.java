package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.KConstants;

/**
 * Interface for classes that generate formatted names. Replacement tokens
 * in the name are replaced by values taken from the invocation data.
 */
public interface INameFormatter
    extends com.dorratra.introscope.agent.trace.INameFormatter,KConstants
{
	/**
	 * ANameFormatter's defaults return an unknown marker string rather than null.
	 */
	public String getServiceName (InvocationData data);
	
	public String getOperationName (InvocationData data);
}
