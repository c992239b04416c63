/*
 * Times portal controls as blame points, but drops a call at start when ControlUtils.isUrlExcluded
 * reports its URL or its component name holds an unknown-label or unknown-title marker. The start
 * hook makes that decision and records it in the InvocationData under a key specific to this
 * class. The finish hook reads that key, so start and finish must see the same InvocationData for
 * a call. Portlet component names get a plain average response time metric name, and every other
 * name gets the inherited one.
 */
package com.dorratra.powerpack.portalmanagerbea.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.portalmanagerbea.ControlUtils;
import com.dorratra.powerpack.portals.common.hc2.StandardBlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

public class ControlBlamePointTracer extends StandardBlamePointTracer 
{
	/**
	 * The start hook leaves Boolean.TRUE under this key when it skips a call, and finish only
	 * tests it for null. Because the key is qualified by this class name, it stays apart from the
	 * PortalBlamePointTracer key.
	 */
	final static private String TRACER_SKIPPED = "com.dorratra.powerpack.portalmanagerbea.ControlBlamePointTracer.TRACER_SKIPPED";
	final static private String COMPONENT_NAME = "com.dorratra.powerpack.portalmanagerbea.ControlBlamePointTracer.COMPONENT_NAME";
	
	/**
	 * These markers are searched for anywhere in the component name, and a name that contains
	 * either one is never timed.
	 */
	final static String kUnknownDefinitionLabel = "Unknown Definition Label";
	final static String kUnknownTitle = "Unknown Title";
	
	protected final IAgent fAgent;
	
	private static final String kstPrettyName_Portlet = "|Portlet|";
	private static final String kstPrettyName_JavaPortlet = "|JavaPortlet|";
	private static final String kstPrettyName_ProxyPortlet = "|ProxyPortlet|";
	private static final String kstPrettyName_Desktops = "|Desktops|";
	
    public ControlBlamePointTracer(IAgent agent, AttributeListing parameterAttributeListing,
            ProbeIdentification probeId, final Object parameter) 
    {
        super(agent, parameterAttributeListing, probeId, parameter);
        this.fAgent = agent;
    }
    
    public String getTracerName()
    {
    	return "ControlBlamePointTracer";
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) 
    {
	    // The name is computed once and used both for the exclusion checks and as the name stored
	    // at tracerIndex.
	    String componentName = getComponentName(invocationData);
	    if ( (ControlUtils.isUrlExcluded(invocationData, componentName, getTracerName()))
			 || (componentName.indexOf(kUnknownDefinitionLabel,0) >= 0)
			 || (componentName.indexOf(kUnknownTitle,0) >= 0) )
		{
	    	getModuleFeedback().debug("ControlBlamePointTracer:SkipStart  :"+componentName);
	    	// remember for finish trace to skip
	    	invocationData.put(TRACER_SKIPPED, Boolean.TRUE);
		} 
	    else 
		{
			// The name is stored before the superclass start so that finish can read the same name
			// back from tracerIndex. On the skip branch nothing is stored here.
			invocationData.setComponentNameAt(componentName, tracerIndex);
	        super.ITracer_startTrace(tracerIndex, invocationData);
	    	getModuleFeedback().debug("ControlBlamePointTracer:Start  :"+componentName);
		}
	}

    // portlet timers get the plain average response time metric name
    @Override
    protected String getTimerMetricName(String componentName)
    {
		// indexOf must be greater than zero, so a marker counts only after at least one leading
		// character. For example, "X|Portlet|news" matches at 1 and yields "X|Portlet|news:Average
		// Response Time (ms)".
		if ( (componentName.indexOf(kstPrettyName_Portlet) > 0)
			 || (componentName.indexOf(kstPrettyName_JavaPortlet) > 0) 
			 || (componentName.indexOf(kstPrettyName_ProxyPortlet) > 0) )
			{
				return componentName+':'+"Average Response Time (ms)";
			}
    	return super.getTimerMetricName(componentName);
    }
    
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) 
	{
	    String componentName = invocationData.getComponentNameAt(tracerIndex);
        // A null flag means start ran the superclass start, so the superclass finish runs only in
        // that case, which keeps start and finish paired.
        if (invocationData.get(TRACER_SKIPPED) == null) {
            getModuleFeedback().debug("ControlBlamePointTracer:Finish  :"+componentName);
            super.ITracer_finishTrace(tracerIndex, invocationData);
		} else {
            getModuleFeedback().debug("ControlBlamePointTracer:SkipFinish  :"+componentName);
		}
	}
}
