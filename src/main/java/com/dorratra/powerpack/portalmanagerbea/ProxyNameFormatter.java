/*
 * Fills the {portlet_handle}, {producer_handle} and {producer_url} placeholders of a metric name
 * with the values MarkupServiceHelperTracer stored in RemotePortletInfo. Each value is sanitized
 * for metric names, or replaced by "Unknown" when it is null. Names without placeholders, and null
 * names, come back unchanged.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.StringUtils;

public final class ProxyNameFormatter extends PortalNameFormatter implements INameFormatter
{
	
	@Override
	public String getNameFormatterName() {
		return "ProxyNameFormatter";  
	}
		
    /**
     * Calls PortalNameFormatter's no-argument constructor implicitly, so fAgent stays null.
     */
    public ProxyNameFormatter()
    {
    	// no op
    }
    	
    /**
     Constructor

     @param agent The agent.
     */
    public ProxyNameFormatter(final IAgent agent)
    {
        // Stores the agent and runs PortalNameFormatter.initialize.
        super(agent);
    }

    // placeholders
    private static final String kstPlaceholder_PortletHandle = "{portlet_handle}";
    private static final String kstPlaceholder_ProducerHandle = "{producer_handle}";
    private static final String kstPlaceholder_ProducerUrl = "{producer_url}";
    
    private static final String kstUnknownValue = "Unknown";
    
    private String getPortletHandle()
    {
        String result = RemotePortletInfo.getPortletHandle();
        if (result == null)
        {
            // The fallback is returned as is; only values actually read are sanitized.
            return kstUnknownValue;
        }
        
        result = MetricNameUtil.sanitizeMetricName(result);
        return result;
    }

    private String getProducerHandle()
    {
        String result = RemotePortletInfo.getProducerHandle();
        if (result == null)
        {
            return kstUnknownValue;
        }
        
        result = MetricNameUtil.sanitizeMetricName(result);
        return result;
    }

    private String getProducerUrl()
    {
        String result = RemotePortletInfo.getProducerUrl();
        if (result == null)
        {
            return kstUnknownValue;
        }
        
        result = MetricNameUtil.sanitizeMetricName(result);
        return result;
    }

    public final String INameFormatter_format(final String name,
                                              final InvocationData invocationData) 
	{
    	if (name != null)
        {
    		String formattedName = name; 
    		// Each placeholder is checked before it is replaced, so RemotePortletInfo is read only
    		// for placeholders that appear. Example: "Portlets|{producer_handle}|{portlet_handle}"
    		// with handles "prodA" and "p1" becomes "Portlets|prodA|p1" if sanitizing leaves those
    		// values unchanged, and the producer URL is never read.
    		if (formattedName.indexOf(kstPlaceholder_PortletHandle, 0) >= 0) 
    		{ 
    			formattedName = StringUtils.replace(formattedName, kstPlaceholder_PortletHandle, getPortletHandle()); 
    		}
    		if (formattedName.indexOf(kstPlaceholder_ProducerHandle, 0) >= 0) 
    		{ 
    			formattedName = StringUtils.replace(formattedName, kstPlaceholder_ProducerHandle, getProducerHandle()); 
    		}
    		if (formattedName.indexOf(kstPlaceholder_ProducerUrl, 0) >= 0) 
    		{ 
    			formattedName = StringUtils.replace(formattedName, kstPlaceholder_ProducerUrl, getProducerUrl()); 
    		}
            return formattedName; 
        }
        else 
        { 
        	// A null name is returned as null; invocationData is not used in either branch.
        	return name; 
        }
    }
}
