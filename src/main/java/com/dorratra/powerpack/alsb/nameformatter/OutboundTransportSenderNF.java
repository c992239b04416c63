/*
 * Expands {alsbservicetype} and {alsbservicename} for outbound transport sends by reflecting on
 * the service reference of the first invocation parameter. It records the service kind in
 * ALSBMapNodeCache and sets the resulting name as the invocation's component name. It does not
 * call the parent's format, so {servicename} and {operationname} are not expanded here.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBMapNodeCache;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;

public class OutboundTransportSenderNF extends ANameFormatter 
{
	/**
	 * Default Constructor
	 */
	public OutboundTransportSenderNF(IAgent agent)
	{
		super (agent);
	}

	@Override
	public String INameFormatter_format(String name,InvocationData data)
	{
		ALSBUtils.getLogger().debug("START:OutboundTransportSenderNF.INameFormatter_format()" );
			
		try
		{
			String serviceName = null;
		
			
			Object objService = data.getInvocationParameterAsObject(0);

			// getRef is looked up on the parameter's superclass and made accessible before the
			// call; if it is absent, the exception ends in the catch below.
			Method mth_getRef = objService.getClass().getSuperclass().getMethod("getRef");
	        mth_getRef.setAccessible(true);
	        Object objServiceReference = mth_getRef.invoke(objService);
			
			Object objFullName = ALSBUtils.invokeMethodOnObject(objServiceReference, "getFullName");
			String serviceType = (String) ALSBUtils.invokeMethodOnObject(objServiceReference, "getTypeId");
			
			ALSBUtils.getLogger().debug("OutboundTransportSenderNF.INameFormatter_format():" + objFullName + " Type:" + serviceType);

			// Only the two known type ids are handled; for any other type, the template is
			// returned unchanged, and neither the cache type nor the component name is set.
			if (serviceType.equalsIgnoreCase("BusinessService"))
			{
				serviceType = "BusinessServices";
				ALSBMapNodeCache.setType("6");
			}
			else if (serviceType.equalsIgnoreCase("ProxyService"))
			{
				serviceType="ProxyServices";
				ALSBMapNodeCache.setType("5");
			}
			else
			{
				return name;
			}

			serviceType = ALSBUtils.formatToBeResourceSafe(serviceType);				
			name = StringUtils.replace (name, "{alsbservicetype}", serviceType);
				
			serviceName = objFullName.toString();
			
			serviceName = ALSBUtils.formatToBeResourceSafe(serviceName);				
			name = StringUtils.replace (name, "{alsbservicename}", serviceName);
			
			data.setComponentName(name);

			data.put("type", serviceType);
		}
		catch(Exception e)
		{
			// On failure, the stack trace is printed and the name is returned as far as it got,
			// for example with the type substituted but not the service name.
			e.printStackTrace();
		}
		
		ALSBUtils.getLogger().debug("END:OutboundTransportSenderNF.INameFormatter_format()" );
		
		return name;
	}
}
