/*
 * Replaces the {componentname} placeholder in a metric name with the component name reported by
 * the mediation context in invocation parameter 1, and builds a blame key from the same value.
 * Both paths use getComponentName, which falls back to a fixed name when the lookup throws.
 */
package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.powerpack.websphereprocserver.KWESBConstants;
import com.dorratra.powerpack.websphereprocserver.WESBUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class InterfaceMapFormatter extends WPSNameFormatter
implements KWESBConstants
{
    public InterfaceMapFormatter(IAgent agent)
    {
        super(agent);
    }

    protected String WPSNameFormatter_format(String name, InvocationData data)
    {		
        // A null name is returned unchanged; otherwise colons in the whole result become
        // underscores.
        if (name != null)
        {
            String componentname = getComponentName(data);
            name = stringReplace(name, "{componentname}", componentname);
            // Prevent Bad Characters in Metric Names
            name = name.replaceAll(":", "_");
        }

        return name;

    }
	
	/**
	 * Calls getComponentName() on parameter 1 through WESBUtils. If the call or the String cast
	 * throws, componentname is still unassigned, so UnknownComponentName is always used in that
	 * case. A call that returns null or an empty string without throwing is passed through
	 * unchanged.
	 */
	private String getComponentName(InvocationData data)
	{
		String componentname = null;
		
		try {
			Object mediationContext = data.getInvocationParameterAsObject(1);
			componentname = 
				(String)WESBUtils.invokeMethodOnObject(mediationContext, 
                                                     "getComponentName");
        }
		catch(Throwable t)
		{
			if (componentname == null || componentname.equals(""))
			{
				componentname = "UnknownComponentName";
			}
		getModuleFeedbackChannel().handleError("WProcServer_Error_Determining_IMap_Component_Name", t);
	}
	
	return componentname;
	}

    public Object getObjectKey( IModuleFeedbackChannel feedbackChannel,
                            int index,
                            InvocationData data ) {
         return null;
    }							
       
    
    /**
     * The key is the passed name and the component name, with the same fallback applied.
     */
    public IBlameComponent getKey( IModuleFeedbackChannel feedbackChannel,
                                   String name,
                                   InvocationData data )
    {
        return ABlameComponent.getArrayInstance( 
           new Object[] {name, 
                         getComponentName(data)});
					
    } 
}
