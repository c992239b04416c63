/*
 * Expands ALSB placeholder tokens in a metric name template using values from the current
 * invocation. INameFormatter_format first lets the parent expand {servicename} and
 * {operationname}, then checks each further token in a fixed order. For each token present, it
 * reads a cached value from the InvocationData map and calls an overridable lookup hook only when
 * that value is missing or still a placeholder. It then makes the value resource-safe, writes it
 * back under the same key and substitutes it into the name. Apart from getServiceType, the hooks
 * here return fixed "Unknown..." placeholders, so subclasses supply real values by overriding
 * single hooks.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.StringUtils;

/**
 * The pipeline and business formatters in this package extend this class, override one or two
 * hooks and inherit the whole token expansion.
 */
public class ALSBServicesFormatter extends ANameFormatter 
{
	/** Default Constructor **/
	public ALSBServicesFormatter(IAgent agent)
	{
		// The parent keeps the agent, which subclasses use through getAgent() when reporting
		// lookup errors.
		super(agent);
	}
	
	/**
	 * Resolves whether the invoked service is a proxy or a business service
	 */
	public String getServiceType (InvocationData data)
	{
		// Stays null if the lookup fails, and the return statement maps null to "UnknownService".
		String serviceType = null;

        try {
            // Invocation parameter index 4 is the object asked for isProxy; any failure of the
            // reflective call lands in the catch below, and so does a null result, which throws
            // when unboxed in the log line.
            Object invObj = data.getInvocationParameterAsObject(4);
            String methodName = "isProxy";
            Boolean isproxyObj = (Boolean) ALSBUtils.invokeMethodOnObject(invObj, methodName);
            ALSBUtils.getLogger().info(" service"+isproxyObj.booleanValue());
            // Example: isProxy returning true gives "ProxyServices"; false gives
            // "BusinessServices".
            if (isproxyObj) {
                serviceType = "ProxyServices";
            }
            else{
                serviceType = "BusinessServices";
            }
        } catch (Throwable bomb) {
            // Failures are only logged as a warning, with the current thread and the invocation
            // object's class, so formatting carries on with the unknown value.
            StringBuffer message = new StringBuffer();
            message.append(Thread.currentThread()).append(" Caught unexpected exception while resolving service type ").append(data.getInvocationObject().getClass()).append(", ").append(bomb);
            ALSBUtils.getLogger().warn(message.toString());
        }
		// Callers never get null from this method; a failed lookup becomes the "UnknownService"
		// placeholder.
		return serviceType == null || serviceType.equals("UnknownService") ? "UnknownService" : serviceType;
	}

	/**
	 * Get xquery text; subclasses override
	 */
	public String getXqueryText (InvocationData data)
	{
		// The format method treats this exact placeholder like a missing cache entry, so a cached
		// placeholder causes the hook to be called again on the next format call.
		return "UnknownXQuery";
		
	}
		
	/**
	 * Retrieves the proxy name from the request; subclasses override
	 */
	public String getProxyNameFromRequest(InvocationData data)
	{
		// Hook behind {proxyname}, used for the request side.
		return "UnknownProxyName";
	}
	
	/**
	 * Retrieves the proxy name from the response; subclasses override
	 */
	public String getProxyNameFromResponse(InvocationData data)
	{
		// Hook behind {proxyservice}, used for the response side.
		return "UnknownProxyName";
	}
	
	/**
	 * Hook behind {proxysvcname}; the base returns the placeholder.
	 */
	public String getProxyNameFromSystemErrors(InvocationData data)
	{
		return "UnknownProxyName";
	}
	
	/**
	 * Hook behind {pipelinename}, overridden by PipelineNameFormatter.
	 */
	public String getPipelineName(InvocationData data)
	{
		return "UnknownPipelineName";
	}
	
	/**
	 * Hook behind {pipelineproxyname}, overridden by PipelineNameFormatter.
	 */
	public String getProxyNameForPipeline(InvocationData data)
	{
		return "UnknownProxyName";
	}

	/**
	 * Transport hooks are retried by the format method whenever the cached value ends with the
	 * matching placeholder text.
	 */
	public String getTransportType(InvocationData data)
	{
		return "UnknownTransportType";
	}

	public String getTransportInbound(InvocationData data)
	{
		return "UnknownTransportInbound";
	}
	
	public String getTransportOutbound(InvocationData data)
	{
		return "UnknownTransportOutbound";
	}
	
	public String getTransportProvider(InvocationData data)
	{
		return "UnknownTransportProvider";
	}
	
	/**
	 * Values from the URL hooks are cleaned with formatURLToBeResourceSafe rather than
	 * formatToBeResourceSafe.
	 */
	public String getTransportInboundURL(InvocationData data)
	{
		return "UnknownTransportInboundURL";
		
	}
	
	public String getTransportOutboundURL(InvocationData data)
	{
		return "UnknownTransportOutboundURL";		
	}
	
	/**
	 * Hooks behind {uddiinquiryholder}, {uddipublishplaceholder} and {uddiimportholder}, in that
	 * order.
	 */
	public String getUDDIInquiryURL (InvocationData data)
	{
		return "UnknownUDDIInquiryURL";		
	}
	
	public String getUDDIPublishURL (InvocationData data)
	{
		return "UnknownUDDIPublishURL";		
	}
	public String getUDDIImportURL (InvocationData data)
	{
		return "UnknownUDDIImportURL";		
	}
	
	/**
	 * Hook behind {bizservice}, overridden by BusinessNameFormatter.
	 */
	public String getBusinessName (InvocationData data)
	{
		return "UnknownBusinessName";		
	}
	
	/**
	 * Hook behind {proxyresname}, the first token this class expands.
	 */
	public String getMapResProxyName (InvocationData data)
	{
		return "UnknownProxyResponseName";		
	}

	/**
	 * Example: with nothing cached and the template "{servicetype}/{proxyname}" on this class,
	 * getServiceType gives "ProxyServices" (if isProxy is true) and the default hook gives
	 * "UnknownProxyName". Both are passed through formatToBeResourceSafe, stored under
	 * ServiceTypeKey and ProxyKey, and substituted around the slash.
	 */
	@Override
	public String INameFormatter_format (String name, InvocationData data)
	{
		String serviceType= null;
		String xquery = null;
		String proxyName = null;
		String pipeline = null;
		String pipelineProxy = null;
		String transportType = null;
		String transportProvider = null;
		String transportInbound = null;
		String transportOutbound = null;
		String inboundURL = null;
		String outboundURL = null;
			
		String uddiInquiryURL = null;
		String uddiPublishURL = null;
		String uddiImportURL = null;
		String bizname = null;
		String mapResProxy = null;
	
		// The parent expands {servicename} and {operationname} first; a null name comes back null
		// and skips every block below.
		name = super.INameFormatter_format(name, data);
		
		if (name != null)
		{
			/**
			 * Response proxy service name
			 */
			if (name.indexOf("{proxyresname}", 0) >= 0)
			{
				// The InvocationData map serves as a cache keyed by these string names, so a value
				// put there by an earlier call with the same data is reused instead of being
				// looked up again.
				mapResProxy = (String)data.get("com.dorratra.powerpack.alsb.MapResProxySvcNameKey");
				
				// The hook is called only when nothing is cached or the cache holds the
				// placeholder; if the hook returns null, the placeholder is used instead.
				if (mapResProxy == null || mapResProxy.equals("UnknownProxyResponseName"))
				{
					if ((mapResProxy = getMapResProxyName(data)) == null)
					{
						mapResProxy = "UnknownProxyResponseName";
					}
				}

				// The cleaned value is stored back, so the cache holds the same form that goes
				// into the name.
				mapResProxy = ALSBUtils.formatToBeResourceSafe(mapResProxy);
				ALSBUtils.getLogger().debug(
						"Found Response ProxyName type value:" +
						mapResProxy);
				data.put("com.dorratra.powerpack.alsb.MapResProxySvcNameKey",mapResProxy);
				
				name = StringUtils.replace (name, "{proxyresname}", mapResProxy);
			}

			
			if (name.indexOf("{servicetype}", 0) >=0)
			{
				// Cached under ServiceTypeKey; on a miss, getServiceType performs the reflective
				// isProxy check.
				serviceType = (String)data.get("com.dorratra.powerpack.alsb.ServiceTypeKey");
						
				if (serviceType == null || serviceType.equals("UnknownService"))
				{
					if ((serviceType = getServiceType(data)) == null)
					{
						serviceType = "UnknownService";
					}
				}

				serviceType = ALSBUtils.formatToBeResourceSafe(serviceType);
				ALSBUtils.getLogger().debug(
						"Found service type value:" +
						serviceType);
				data.put("com.dorratra.powerpack.alsb.ServiceTypeKey",serviceType);
				
				name = StringUtils.replace (name, "{servicetype}", serviceType);
			}
			
			// {xquerytext} resolves through getXqueryText, which returns the placeholder unless a
			// subclass overrides it.
			if (name.indexOf("{xquerytext}", 0) >= 0)
			{
				xquery = (String)data.get("com.dorratra.powerpack.alsb.XqueryKey");
				
				if (xquery == null || xquery.equals("UnknownXQuery"))
				{
					if ((xquery = getXqueryText(data)) == null)
					{
						xquery = "UnknownXQuery";
					}
				}
	
				xquery = ALSBUtils.formatToBeResourceSafe(xquery);
				ALSBUtils.getLogger().debug(
						"Found XQuery text:" +
						xquery);
				data.put("com.dorratra.powerpack.alsb.XqueryKey",xquery);
				 
				name = StringUtils.replace (name, "{xquerytext}", xquery);
			}
			
			// {proxyname}, {proxyservice} and {proxysvcname} share the proxyName variable, but
			// each has its own cache key and hook: the request, response and system-error lookups
			// respectively.
			if (name.indexOf("{proxyname}", 0) >= 0)
			{
				proxyName = (String)data.get("com.dorratra.powerpack.alsb.ProxyKey");
						
				if (proxyName == null || proxyName.equals("UnknownProxyName"))
				{
					if ((proxyName = getProxyNameFromRequest(data)) == null)
					{
						proxyName = "UnknownProxyName";
					}
				}

				proxyName = ALSBUtils.formatToBeResourceSafe(proxyName);
				ALSBUtils.getLogger().debug(
						"Found ProxyName value:" +
						proxyName);
				data.put("com.dorratra.powerpack.alsb.ProxyKey",proxyName);
				
				name = StringUtils.replace (name, "{proxyname}", proxyName);
			} 

			if (name.indexOf("{proxyservice}", 0) >= 0)
			{
				proxyName = (String)data.get("com.dorratra.powerpack.alsb.ProxyServiceKey");
						
				if (proxyName == null || proxyName.equals("UnknownProxyName"))
				{
					if ((proxyName = getProxyNameFromResponse(data)) == null)
					{
						proxyName = "UnknownProxyName";
					}
				}

				proxyName = ALSBUtils.formatToBeResourceSafe(proxyName);
				ALSBUtils.getLogger().debug(
						"Found ProxyService value:" +
						proxyName);
				data.put("com.dorratra.powerpack.alsb.ProxyServiceKey",proxyName);
				
				name = StringUtils.replace (name, "{proxyservice}", proxyName);
			}  

			if (name.indexOf("{proxysvcname}", 0) >= 0)
			{
				proxyName = (String)data.get("com.dorratra.powerpack.alsb.ProxySvcNameKey");
						
				if (proxyName == null || proxyName.equals("UnknownProxyName"))
				{
					if ((proxyName = getProxyNameFromSystemErrors(data)) == null)
					{
						proxyName = "UnknownProxyName";
					}
				}

				proxyName = ALSBUtils.formatToBeResourceSafe(proxyName);
				ALSBUtils.getLogger().debug(
						"Found ProxySvcName value:" +
						proxyName);
				data.put("com.dorratra.powerpack.alsb.ProxySvcNameKey",proxyName);
				
				name = StringUtils.replace (name, "{proxysvcname}", proxyName);
			}

			// {pipelinename} and {pipelineproxyname} are filled by the overrides in
			// PipelineNameFormatter.
			if (name.indexOf("{pipelinename}", 0) >= 0)
			{
				pipeline = (String)data.get("com.dorratra.powerpack.alsb.PipelineKey");
				
				if (pipeline == null || pipeline.equals("UnknownPipelineName"))
				{
					if ((pipeline = getPipelineName(data)) == null)
					{
						pipeline = "UnknownPipelineName";
					}
				}
	
				pipeline = ALSBUtils.formatToBeResourceSafe(pipeline);
				ALSBUtils.getLogger().debug(
						"Found PipelineName:" +
						pipeline);
				data.put("com.dorratra.powerpack.alsb.PipelineKey", pipeline);
				 
				name = StringUtils.replace (name, "{pipelinename}", pipeline);
			}
			
			if (name.indexOf("{pipelineproxyname}", 0) >= 0)
			{
				pipelineProxy = (String)data.get("com.dorratra.powerpack.alsb.PipelineProxyKey");
				
				// The pipeline proxy uses the same "UnknownProxyName" placeholder as the other
				// proxy tokens but is cached separately under PipelineProxyKey.
				if (pipelineProxy == null || pipelineProxy.equals("UnknownProxyName"))
				{
					if ((pipelineProxy = getProxyNameForPipeline(data)) == null)
					{
						pipelineProxy = "UnknownProxyName";
					}
				}
	
				pipelineProxy = ALSBUtils.formatToBeResourceSafe(pipelineProxy);
				ALSBUtils.getLogger().debug(
						"Found Proxy for Pipeline: " +
						pipelineProxy);
				data.put("com.dorratra.powerpack.alsb.PipelineProxyKey", pipelineProxy);
				 
				name = StringUtils.replace (name, "{pipelineproxyname}", pipelineProxy);
			}
			
			if (name.indexOf("{transporttype}", 0) >= 0)
			{
				transportType = (String)data.get("com.dorratra.powerpack.alsb.TransportTypeKey");
								
				// The transport tokens test the cached value with endsWith instead of equals, so
				// any cached value ending in the placeholder text, for example
				// "x.UnknownTransportType", is also looked up again.
				if (transportType == null || transportType.endsWith("UnknownTransportType"))
				{
					if ( (transportType = getTransportType(data)) == null)
					{
						transportType = "UnknownTransportType";
					}
				}
	
				transportType = ALSBUtils.formatToBeResourceSafe(transportType);
				ALSBUtils.getLogger().debug(
							"Found TransportType: " + transportType);
				data.put("com.dorratra.powerpack.alsb.TransportTypeKey", transportType);
	
				name = StringUtils.replace (name, "{transporttype}", transportType);
			}

			if (name.indexOf("{transportprovider}", 0) >= 0)
			{
				transportProvider = (String)data.get("com.dorratra.powerpack.alsb.TransportProviderKey");
				
				if (transportProvider == null || transportProvider.endsWith("UnknownTransportProvider"))
				{
					if( (transportProvider = getTransportProvider(data)) == null)
					{
						transportProvider = "UnknownTransportProvider";
					}
				}
	
				transportProvider = ALSBUtils.formatToBeResourceSafe(transportProvider);
				ALSBUtils.getLogger().debug(
							"Found TransportProvider: " + transportProvider);
				data.put("com.dorratra.powerpack.alsb.TransportProviderKey", transportProvider);
	
				name = StringUtils.replace (name, "{transportprovider}", transportProvider);
			}

			if (name.indexOf("{transportinbound}", 0) >= 0)
			{
				transportInbound = (String)data.get("com.dorratra.powerpack.alsb.TransportInboundKey");
				
				if (transportInbound == null || transportInbound.endsWith("UnknownTransportInbound"))
				{
					if( (transportInbound = getTransportInbound(data)) == null)
					{
						transportInbound = "UnknownTransportInbound";
					}
				}
	
				transportInbound = ALSBUtils.formatToBeResourceSafe(transportInbound);
				ALSBUtils.getLogger().debug(
							"Found transportInbound: " + transportInbound);
				data.put("com.dorratra.powerpack.alsb.TransportInboundKey", transportInbound);
	
				name = StringUtils.replace (name, "{transportinbound}", transportInbound);
			}
			
			if (name.indexOf("{transportoutbound}", 0) >= 0)
			{
				transportOutbound = (String)data.get("com.dorratra.powerpack.alsb.TransportOutboundKey");
				
				if (transportOutbound == null || transportOutbound.endsWith("UnknownTransportOutbound"))
				{
					if( (transportOutbound = getTransportOutbound(data)) == null)
					{
						transportOutbound = "UnknownTransportOutbound";
					}
				}
	
				transportOutbound = ALSBUtils.formatToBeResourceSafe(transportOutbound);
				ALSBUtils.getLogger().debug(
							"Found transportOutBound: " + transportOutbound);
				data.put("com.dorratra.powerpack.alsb.TransportOutboundKey", transportOutbound);
	
				name = StringUtils.replace (name, "{transportoutbound}", transportOutbound);
			}
			
			// URL tokens are cleaned with formatURLToBeResourceSafe, unlike the name tokens above.
			if (name.indexOf("{inboundurl}", 0) >= 0)
			{
				inboundURL = (String)data.get("com.dorratra.powerpack.alsb.InboundURLKey");
				
				if (inboundURL == null || inboundURL.endsWith("UnknownTransportInboundURL"))
				{
					if ( (inboundURL = getTransportInboundURL(data)) == null)
					{
						inboundURL = "UnknownTransportInboundURL";
					}
				}
	
				inboundURL = ALSBUtils.formatURLToBeResourceSafe(inboundURL);
				ALSBUtils.getLogger().debug(
							"Found transport Inbound URL: " + inboundURL);
				data.put("com.dorratra.powerpack.alsb.InboundURLKey", inboundURL);
	
				name = StringUtils.replace (name, "{inboundurl}", inboundURL);
			}

			if (name.indexOf("{outboundurl}", 0) >= 0)
			{
				outboundURL = (String)data.get("com.dorratra.powerpack.alsb.OutboundURLKey");
				
				if (outboundURL == null || outboundURL.endsWith("UnknownTransportOutboundURL"))
				{
					if ( (outboundURL = getTransportOutboundURL(data)) == null)
					{
						outboundURL = "UnknownTransportOutboundURL";
					}
				}
	
				outboundURL = ALSBUtils.formatURLToBeResourceSafe(outboundURL);
				ALSBUtils.getLogger().debug(
							"Found transport outbound URL: " + outboundURL);
				data.put("com.dorratra.powerpack.alsb.OutboundURLKey", outboundURL);
	
				name = StringUtils.replace (name, "{outboundurl}", outboundURL);
			}
			
			// The UDDI tokens follow the URL pattern: an endsWith check against the placeholder,
			// then URL cleaning before caching.
			if (name.indexOf("{uddiinquiryholder}", 0) >= 0)
			{
				uddiInquiryURL = (String)data.get("com.dorratra.powerpack.alsb.UDDIInquiryURLKey");
				
				if (uddiInquiryURL == null || uddiInquiryURL.endsWith("UnknownUDDIInquiryURL"))
				{
					if ( (uddiInquiryURL = getUDDIInquiryURL(data)) == null)
					{
						uddiInquiryURL = "UnknownUDDIInquiryURL";
					}
				}
	
				uddiInquiryURL = ALSBUtils.formatURLToBeResourceSafe(uddiInquiryURL);
				ALSBUtils.getLogger().debug(
							"Found UDDIInquiryURL: " + uddiInquiryURL);
				data.put("com.dorratra.powerpack.alsb.UDDIInquiryURLKey", uddiInquiryURL);
	
				name = StringUtils.replace (name, "{uddiinquiryholder}", uddiInquiryURL);
			}
			
			if (name.indexOf("{uddipublishplaceholder}", 0) >= 0)
			{
				uddiPublishURL = (String)data.get("com.dorratra.powerpack.alsb.UDDIPublishURLKey");
				
				if (uddiPublishURL == null || uddiPublishURL.endsWith("UnknownUDDIPublishURL"))
				{
					if ( (uddiPublishURL = getUDDIPublishURL(data)) == null)
					{
						uddiPublishURL = "UnknownUDDIPublishURL";
					}
				}
	
				uddiPublishURL = ALSBUtils.formatURLToBeResourceSafe(uddiPublishURL);
				ALSBUtils.getLogger().debug(
							"Found UDDIPublishURL: " + uddiPublishURL);
				data.put("com.dorratra.powerpack.alsb.UDDIPublishURLKey", uddiPublishURL);
	
				name = StringUtils.replace (name, "{uddipublishplaceholder}", uddiPublishURL);
			}

			if (name.indexOf("{uddiimportholder}", 0) >= 0)
			{
				uddiImportURL = (String)data.get("com.dorratra.powerpack.alsb.UDDIImportURLKey");
				
				if (uddiImportURL == null || uddiImportURL.endsWith("UnknownUDDIImportURL"))
				{
					if ( (uddiImportURL = getUDDIImportURL(data)) == null)
					{
						uddiImportURL = "UnknownUDDIImportURL";
					}
				}
	
				uddiImportURL = ALSBUtils.formatURLToBeResourceSafe(uddiImportURL);
				ALSBUtils.getLogger().debug(
							"Found UDDIImportURL: " + uddiImportURL);
				data.put("com.dorratra.powerpack.alsb.UDDIImportURLKey", uddiImportURL);
	
				name = StringUtils.replace (name, "{uddiimportholder}", uddiImportURL);
			}

			// {bizservice} is the last token checked; BusinessNameFormatter supplies its value
			// from IdStore.
			if (name.indexOf("{bizservice}", 0) >= 0)
			{
				bizname = (String)data.get("com.dorratra.powerpack.alsb.BusinessSvcKey");
						
				if (bizname == null || bizname.equals("UnknownBusinessName"))
				{
					if ((bizname = getBusinessName(data)) == null)
					{
						bizname = "UnknownBusinessName";
					}
				}

				bizname = ALSBUtils.formatToBeResourceSafe(bizname);
				ALSBUtils.getLogger().debug(
						"Found BusinessName value:" +
						bizname);
				data.put("com.dorratra.powerpack.alsb.BusinessSvcKey",bizname);
				
				name = StringUtils.replace (name, "{bizservice}", bizname);
			} 
		}
		
		// Tokens absent from the template are left alone and their hooks are never called, so the
		// lookups performed depend only on which tokens the template contains.
		return name;
	}
}
