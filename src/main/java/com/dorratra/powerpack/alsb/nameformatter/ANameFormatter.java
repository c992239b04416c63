/*
 * Provides the base token expansion for the ALSB name formatters. It keeps the agent for
 * subclasses and replaces {servicename} and {operationname} using values cached in the
 * InvocationData map, falling back to the overridable getServiceName and getOperationName hooks.
 * ALSBServicesFormatter calls this method through super before expanding its own tokens.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.KConstants;
import com.dorratra.util.StringUtils;

/**
 * Standard abstract implementation of INameFormatter.
 * 
 */
public abstract class ANameFormatter
    implements INameFormatter, KConstants 
{
	/** Introscope Agent */
	private final IAgent fAgent;
		
	/** Default constructor **/
	public ANameFormatter (IAgent agent)
	{
		fAgent = agent;
	}

	/**
	 * Gets associated agent
	 */
	protected IAgent getAgent()
	{
		return fAgent;
	}

	/**
	 * Get service name; subclasses override
	 */
	public String getServiceName (InvocationData data)
	
	{
		// The format method treats a cached "UnknownService" as a miss, so this hook is called
		// again whenever the placeholder is cached.
		return "UnknownService";		
	}
	
	/**
	 * Get operation name; subclasses override
	 */
	public String getOperationName (InvocationData data)
	{
		return "UnknownOperationName";		
	}

	public String INameFormatter_format (String name, InvocationData data)
	{
		String serviceName = null;
		String operationName = null;
		
		// A null template is returned as null without touching data.
		if (name != null)
		{
			if (name.indexOf("{servicename}", 0) >= 0)
			{
				serviceName = (String)data.get("com.dorratra.powerpack.alsb.ServiceNameKey");
						
				if (serviceName == null || serviceName.equals("UnknownService"))
				{
					if ((serviceName = getServiceName(data)) == null)
					{
						serviceName = "UnknownService";
					}
				}

				// Example: for "{servicename}.{operationname}" with nothing cached, both hook
				// values are cleaned, joined by the dot and left in data under ServiceNameKey and
				// OperationNameKey.
				serviceName = ALSBUtils.formatToBeResourceSafe(serviceName);
				data.put ("com.dorratra.powerpack.alsb.ServiceNameKey", serviceName);
				
				name = StringUtils.replace (name, "{servicename}", serviceName);
			}
						
			if (name.indexOf("{operationname}", 0) >=0)
			{
				operationName = (String)data.get("com.dorratra.powerpack.alsb.OperationNameKey");
				
				if (operationName == null || operationName.equals("UnknownOperationName"))
				{
					if ((operationName = getOperationName(data)) == null)
					{
						operationName = "UnknownOperationName";
					}
				}

				operationName = ALSBUtils.formatToBeResourceSafe(operationName);
				data.put ("com.dorratra.powerpack.alsb.OperationNameKey",operationName);
				
				name = StringUtils.replace (name, "{operationname}", operationName);
			}						
		}
		
		return name;
	}
}
