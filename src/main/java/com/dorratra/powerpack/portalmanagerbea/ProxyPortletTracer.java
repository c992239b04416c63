package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.powerpack.portals.common.StandardBlamePointTracer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Blame point tracer for proxy (remote) portlets. The component name may contain
 * placeholders for the portlet handle, the producer handle and the producer URL,
 * which are filled in from the traced producer object.
 */
public class ProxyPortletTracer extends StandardBlamePointTracer {
	/**
	 * Returned by getTracerName and used in the error text logged when the invocation object is
	 * null.
	 */
	public static final String kstTracerName = "ProxyPortletTracer";
	/**
	 * Placeholders searched for in the configured component name. A placeholder is replaced only
	 * when it occurs and its value is non-null; otherwise it stays as literal text. For example,
	 * "Portlet|{portlet_handle}" with handle "h1" becomes "Portlet|h1" after sanitizing.
	 */
	private static final String kstPlaceholder_PortletHandle = "{portlet_handle}";
	private static final String kstPlaceholder_ProducerHandle = "{producer_handle}";
	private static final String kstPlaceholder_ProducerUrl = "{producer_url}";
	private static final String kstUnknownValue = "Unknown";
	
    /**
     * returns the name of this tracer.
     */
    public String getTracerName()
    {
    	return kstTracerName;
    }
    /**
     * @param agent
     * @param attributes
     * @param probeIdentification
     * @param context
     * @throws AgentNotAvailableException
     */
    public ProxyPortletTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification probeIdentification, Object context) throws AgentNotAvailableException
	{
		super(agent, attributes, probeIdentification, context);
	}
	 /** 
	  *
	  * This method gets invoked by the agent function framework.
	  *  
	  * @return Returns the ReentrancyLevel supported by this tracer.
	  */
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
	    return ReentrancyLevel.kNone;
	}
	
	 /** 
	  *
	  * This method gets invoked by the agent function framework.
	  *  
	  * @return Returns false, which says that we are never shut off.
	  */
	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	/**
	 * Retrieves the portletHandle value from the invoked producer.
	 * 
	 * @param control the Invoked Object
	 * @param invocationData the InvocationData
	 * @return the portlet handleID associated with this request.
	 */
	private String getPortletHandle(Object control, InvocationData invocationData)
	{
		// The result is cast to String, so whatever getObjectResult returns for this index must be
		// a String or null, or a ClassCastException is thrown.
		String result = (String) WLPAbstractTracer.getObjectResult(control,invocationData, 2);
		return result;
	}
	 /** 
	  * Called before the traced method runs. Builds the component name by
	  * filling in the portlet handle, producer handle and producer URL
	  * retrieved from the control, then starts the blame point trace.
	  * 
	  * @param	index	the index of this trace
	  * @param	invocationData	the InvocationData of this trace
	  */
	@Override
	public void ITracer_startTrace(int index, InvocationData invocationData)
	{
        Object control = invocationData.getInvocationObject();
        if (control == null)
        {
            getModuleFeedback().error("Error: " + getTracerName() + ": control is null");
            return;
        }
		
		// Get portlet handle from the producer
		String portletHandle = getPortletHandle(control, invocationData);
		
		// Get the producer info by calling getProducerInfo() on the control via reflection
		Object prodInfo = null;
		// getDeclaredMethods lists only methods declared by the control's own class, not inherited
		// ones; setAccessible allows private ones to be invoked. Every method named
		// getProducerInfo is tried with no arguments, and the last call that succeeds sets
		// prodInfo. If none is found or every call fails, prodInfo stays null.
		Method[] met = control.getClass().getDeclaredMethods();
		for(int i=0; i<met.length; i++)
		{ 
		   if(met[i].getName().equals("getProducerInfo"))
		   { 
		         //use setAccessible = true and remove any local/private modifier steps.
		         try{
			         met[i].setAccessible(true); 
			         prodInfo = met[i].invoke(control); 
		         }catch(IllegalArgumentException e){
		        	 e.printStackTrace();
		         }catch(IllegalAccessException e){
		        	 e.printStackTrace();
		         }catch(InvocationTargetException e)
		         {
		        	 e.printStackTrace();
		         }
		   } 
		} 

		String producerHandle = null;
		String producerUrl = null;
		// Any exception here, including a ClassCastException from a non-String result, switches to
		// the reflective lookup below. A URL read before the handle failed is kept unless the
		// fallback overwrites it.
		try{
			// read the producer URL and handle from the producer info
			producerUrl = getProducerUrl(prodInfo, invocationData);
			producerHandle = getProducerHandle(prodInfo, invocationData);
		}catch (Exception e)
		{
			// if the above fails, look up the getters on the producer info by reflection
			Method[] met2 = prodInfo.getClass().getDeclaredMethods();
			for(int i=0; i<met2.length; i++)
			{ 
			   try{	
				   if(met2[i].getName().equals("getWsdlUrl"))
				   { 
					 //use setAccessible = true and remove any local/private modifier steps.
				 	 met2[i].setAccessible(true); 
					 producerUrl = (String) met2[i].invoke(prodInfo);
				   }
				   if(met2[i].getName().equals("getProducerHandle"))
				    { 
				      //use setAccessible = true and remove any local/private modifier steps.
				      met2[i].setAccessible(true); 
				      producerHandle = (String) met2[i].invoke(prodInfo);
				    } 
			   }catch(IllegalArgumentException e2){
	        	 e.printStackTrace();
			   }catch(IllegalAccessException e2){
	        	 e.printStackTrace();
			   }catch(InvocationTargetException e2)
	           {
	        	 e.printStackTrace();
	           }
			} 
		}
		
		// Make sure these values are OK for metric/component names...
		String component = getComponentName(invocationData);
		// Values are passed through sanitizeMetricName before substitution so they are usable
		// inside metric names.
		if (component.indexOf(kstPlaceholder_PortletHandle, 0) >= 0 && portletHandle != null)
		{
			component = StringUtils.replace(component, kstPlaceholder_PortletHandle, MetricNameUtil.sanitizeMetricName(portletHandle));
		}
		if (component.indexOf(kstPlaceholder_ProducerHandle, 0) >= 0 && producerHandle != null)
		{
			component = StringUtils.replace(component, kstPlaceholder_ProducerHandle, MetricNameUtil.sanitizeMetricName(producerHandle));
		}
		if (component.indexOf(kstPlaceholder_ProducerUrl, 0) >= 0 && producerUrl != null)
		{
			component = StringUtils.replace(component, kstPlaceholder_ProducerUrl, MetricNameUtil.sanitizeMetricName(producerUrl));
		}
		// Set the component name
		invocationData.setComponentNameAt(component, index);
		
		// Handle component name/trace start via superclass
		doStartBlamePointTrace(index,invocationData,component);
	}
	
	/**
	 * Retrieves the WsdlUrl value from the producer info.
	 * 
	 * @param producerInfo the producer info object
	 * @param invocationData the InvocationData
	 * @return the producer URL associated with this request.
	 */
	protected String getProducerUrl(Object producerInfo, InvocationData invocationData) 
	{
		// Same String cast as getPortletHandle; a non-String result throws, which startTrace
		// catches to run its reflective fallback.
		String result = (String) WLPAbstractTracer.getObjectResult(producerInfo,invocationData, 14);
		return result;
	}
	
	/**
	 * Retrieves the producer handle value from the producer info.
	 * 
	 * @param producerInfo the producer info object
	 * @param invocationData the InvocationData
	 * @return the producer handle associated with this request.
	 */
	protected String getProducerHandle(Object producerInfo, InvocationData invocationData) 
	{
		String result = (String) WLPAbstractTracer.getObjectResult(producerInfo,invocationData, 1);
		return result;
	}
	
	
     /**
      * Called after the traced method has run. Finishes the blame point
      * trace using the component name set in startTrace.
      *
      * @param	index	the index of this trace
      * @param	invocationData	the InvocationData of this trace
      */
    @Override
    public void ITracer_finishTrace(int index, InvocationData invocationData)
    {
        String component = invocationData.getComponentNameAt(index);
        if (component == null)
            return;
        // Uses the name stored by startTrace, so start and finish report under the same component.
        doFinishBlamePointTrace(index,invocationData,component);
    }
}
