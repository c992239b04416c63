/*
 * Resolves the {bizservice} token for business service calls by looking up a name in IdStore,
 * keyed by the invocation object's hash code; every other token uses the inherited behavior.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.IdStore;

/**
 * Name formatter for business service calls
 */
public class BusinessNameFormatter extends ALSBServicesFormatter 
{
	public BusinessNameFormatter (IAgent agent)
	{
		super (agent);
	}
	
	/**
	 * Business service name looked up by the invocation object's hash
	 */
	@Override
	public String getBusinessName(InvocationData data)
	{
		String bizname = null;
		try
		{
			int _instance = data.getInvocationObject().hashCode();
			bizname = IdStore.getBsName4mIdHash (_instance);	
			ALSBUtils.getLogger().debug("BusinessNameFormatter::Hashid: "+ _instance + " BusinessName: "+bizname);
		}
		catch (Throwable bomb)
		{
			// Errors are reported through the agent, and the method still returns the placeholder.
			ALSBUtils.handleError (getAgent(), "unknown_biz_name_key", bomb);
		}

		// A null or empty name counts as unknown.
		return bizname == null || bizname.equals("") || bizname.equals("UnknownBusinessName") ? "UnknownBusinessName" : bizname;
	}
}
