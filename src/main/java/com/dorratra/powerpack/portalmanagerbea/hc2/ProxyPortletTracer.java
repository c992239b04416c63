/*
 * Builds the metric name for a proxy portlet call by filling the {portlet_handle},
 * {producer_handle} and {producer_url} placeholders of the configured name format with values read
 * from the traced control. getComponentName overrides the inherited name lookup. It takes the
 * portlet handle from the control, finds the producer info object by reflection, then reads the
 * producer URL and handle from that object. When the WLPAbstractTracer lookups for the URL and
 * handle throw, it falls back to direct reflection. The start and finish hooks only delegate to
 * the superclass.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.powerpack.portals.common.hc2.StandardBlamePointTracer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyPortletTracer extends StandardBlamePointTracer
{
    public static final String kstTracerName = "ProxyPortletTracer";

    private static final String kstPlaceholder_PortletHandle = "{portlet_handle}";
    private static final String kstPlaceholder_ProducerHandle = "{producer_handle}";
    private static final String kstPlaceholder_ProducerUrl = "{producer_url}";
    private static final String kstUnknownValue = "Unknown";

    @Override
    protected String getComponentName(InvocationData invocationData)
    {
    	
    	Object control = null;
    	control = invocationData.getInvocationObject();
    
    	
    	// Without an invocation object no handles can be read, so the formatted name is returned
    	// as is, with its placeholders still in it.
    	if (control == null)
    	{
	    		getModuleFeedback().error("Error: "+getTracerName()+": control is null");
	    		return formatParameterizedName( invocationData);
    	}
    		
    	
		String portletHandle = getPortletHandle(control, invocationData);
		
		Object prodInfo = null;
		// getDeclaredMethods sees only the methods declared by the control's own runtime class,
		// not inherited ones, and setAccessible allows calling a non-public method. Every method
		// named getProducerInfo is invoked with no arguments, so the last successful call wins.
		// prodInfo stays null when no method matches or every invocation throws.
		Method[] met = control.getClass().getDeclaredMethods();
    	for ( int i = 0; i < met.length; i++ ) {
    		if ( met[i].getName().equals("getProducerInfo") ) {
    			try {
					met[i].setAccessible(true);
	    			prodInfo = met[i].invoke(control);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
    		}
    	}
    	String producerHandle = null;
		String producerUrl = null;
    	// The producer URL and handle come from the lookups at kiMethod_getWsdlUrl and
    	// kiMethod_getProducerHandle. Any exception, including a ClassCastException from the
    	// String cast, switches to the reflective path below. If the URL lookup throws, the handle
    	// lookup is skipped and both values come from that path.
    	try {
    		
			producerUrl = getProducerUrl(prodInfo, invocationData);

			producerHandle = getProducerHandle(prodInfo, invocationData);
		} catch (Exception e)
		{
			// fall back to calling the producer info methods reflectively
			Method[]met1 = prodInfo.getClass().getDeclaredMethods();
	    	// This is the same declared-methods scan as for the control, matching getWsdlUrl and
	    	// getProducerHandle by name. A value whose method never matches stays null.
	    	for ( int i = 0; i < met1.length; i++ ) {
	    		try {
					if ( met1[i].getName().equals("getWsdlUrl") ) {
						met1[i].setAccessible(true);
						producerUrl = (String) met1[i].invoke(prodInfo);
						
					}
					if ( met1[i].getName().equals("getProducerHandle") ) {
						met1[i].setAccessible(true);
						producerHandle = (String) met1[i].invoke(prodInfo);
					}
				} catch (IllegalArgumentException e1) {
					e.printStackTrace();
				} catch (IllegalAccessException e1) {
					e.printStackTrace();
				} catch (InvocationTargetException e1) {
					e.printStackTrace();
				}
	    	}
		}
    	
	    
	    // Each placeholder is replaced only when it occurs and its value is non-null, and the
	    // replacement is the sanitized value. A missing value leaves its placeholder in the name.
	    // For example, with format "X|{producer_handle}|{portlet_handle}" and a null producer
	    // handle, "{producer_handle}" stays and only the portlet handle is filled in.
	    String component = formatParameterizedName( invocationData);
	    
	    if (component.indexOf(kstPlaceholder_PortletHandle,0) >= 0 && portletHandle != null) {
		    component = StringUtils.replace(component,
	    								kstPlaceholder_PortletHandle,
	    								MetricNameUtil.sanitizeMetricName(portletHandle));
	    }
	    
	    if (component.indexOf(kstPlaceholder_ProducerHandle,0) >= 0 && producerHandle != null) {
		    component = StringUtils.replace(component,
	    								kstPlaceholder_ProducerHandle,
	    								MetricNameUtil.sanitizeMetricName(producerHandle));
	    }
	    
	    if (component.indexOf(kstPlaceholder_ProducerUrl,0) >= 0 && producerUrl != null ) {
		    component = StringUtils.replace(component,
	    								kstPlaceholder_ProducerUrl,
	    								MetricNameUtil.sanitizeMetricName(producerUrl));
	    }
	    	    
	    return component;
    }
    

    public String getTracerName() 
    {
        return kstTracerName; // "ProxyPortletTracer";
    }

    public ProxyPortletTracer(final IAgent agent, AttributeListing attrList, ProbeIdentification probeId, final Object constructorParam) throws AgentNotAvailableException 
    {
        super(agent, attrList, probeId, constructorParam);
    }


	/**
	 * Fixed answers to the tracer factory: reentrancy level ReentrancyLevel.kNone and never shut
	 * off, whatever the configuration.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}
    
    private String getPortletHandle(Object control, InvocationData invocationData)
    {
    	// This call sits outside any try in getComponentName, so an exception here, or a
    	// non-String result failing the cast, propagates to the caller.
    	return (String)WLPAbstractTracer.getObjectResult(control, invocationData, WLPAbstractTracer.kiMethod_getPortletHandle);
    }
    
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData ) 
    {
    	
            super.ITracer_startTrace( tracerIndex, invocationData );
    }
    
    /**
     * This method is overridable. Any exception or failed cast here sends getComponentName to its
     * reflective fallback.
     */
    protected String getProducerUrl(Object producerInfo, InvocationData invocationData)
    {
    	return (String)WLPAbstractTracer.getObjectResult(producerInfo, invocationData, WLPAbstractTracer.kiMethod_getWsdlUrl);
    }
    
    protected String getProducerHandle(Object producerInfo, InvocationData invocationData)
    {
    	return (String)WLPAbstractTracer.getObjectResult(producerInfo, invocationData, WLPAbstractTracer.kiMethod_getProducerHandle);
    }

	@Override
	public void ITracer_finishTrace( int tracerIndex, InvocationData invocationData ) {
		super.ITracer_finishTrace( tracerIndex, invocationData );
    }

}
