package com.dorratra.powerpack.websphereprocserver.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Fills {processtype} and {processname}. Values already stored in the invocation data take
 * priority over JNDI entries. The chosen values are written back under the same keys.
 */
public class ProcessContextFormatter extends WPSNameFormatter {

    protected static InitialContext minitialContext = null;
    
	public ProcessContextFormatter(IAgent agent){
		super(agent);
	}
    
    protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata ) {

        String modifiedString = metricName;
        String componentName = null;
        String listObject = null;
		String processtypeString = null;
		String processnameString = null;

		Object processtypeObj = null;
		Object processnameObj = null;
        
        try {
        	if (minitialContext == null) {
        		getInitialContext();
        	}

            Context context = (Context)minitialContext.lookup("java:comp/env");

			// A stored value that is not a String throws ClassCastException, which is reported and
			// returns the name as built so far.
			processtypeObj = invocationdata.get("com.dorratra.introscope.wps.processtype");
        	if (processtypeObj != null) {
				processtypeString = (String) processtypeObj;
			}

			processnameObj = invocationdata.get("com.dorratra.introscope.wps.processname");
			if (processnameObj != null){
				processnameString = (String) processnameObj ;
			}

			// A stored process name wins. The JNDI component name is used only when none is
			// stored.
			if (processnameString == null){
				componentName = (String)context.lookup("sca/componentName");
			}
			if (componentName == null) {
				componentName = processnameString;
			}

			if (processtypeString != null) {
				// Matched ignoring case, but always substituted and stored as "BusinessProcesses",
				// with node type 4.
				if ("BusinessProcesses".equalsIgnoreCase(processtypeString)) {
					modifiedString = stringReplace(modifiedString, "{processtype}", "BusinessProcesses");
					modifiedString = stringReplace(modifiedString, "{processname}", componentName);

					//add process node type and node field to output invocation data
					invocationdata.put("processnodetype", "4"); //      4 - Process with no System context. ex: \ProcessDef
					// Written back so the stored values match what was substituted into the name.
					invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessProcesses");
					invocationdata.put("com.dorratra.introscope.wps.processname", componentName);

					//setting the node's name (used for the process flow map algorithm)
					if (modifiedString != null)
						modifiedString = modifiedString.replaceAll(":", "_");

					if (componentName != null && componentName.length() > 0) {
						invocationdata.put("processnodeval", componentName.replaceAll(":", "_"));
					}
					return modifiedString;
				}

				//in case the processtypeString is not empty add the process as BPEL
				listObject = processtypeString;
				modifiedString = stringReplace(modifiedString, "{processtype}", listObject);
				modifiedString = stringReplace(modifiedString, "{processname}", componentName);

				//add process node type and node field to output invocation data
				invocationdata.put("processnodetype", "10");
				invocationdata.put("com.dorratra.introscope.wps.processtype", listObject);
				invocationdata.put("com.dorratra.introscope.wps.processname", componentName);

				//setting the node's name (used for the process flow map algorithm)
				if (modifiedString != null)
					modifiedString = modifiedString.replaceAll(":", "_");

				if (componentName != null && componentName.length() > 0) {
					invocationdata.put("processnodeval", componentName.replaceAll(":", "_"));
				}
				return modifiedString;
			}

			//no process type in the invocation data: fall back to the generatedBy custom property
			try {
				listObject = (String)context.lookup("wpcCustomProperties/generatedBy");
			} catch (NameNotFoundException nException) {
				listObject = null;
			}

			if (listObject != null) {
				listObject = listObject + "s";
				modifiedString = stringReplace (modifiedString, "{processtype}", listObject );
				modifiedString = stringReplace (modifiedString, "{processname}", componentName );

				//add process node type and node field to output invocation data
				invocationdata.put("processnodetype", "10"); //     10 - Generated child. ex:\ProcessDefName\Activity or BPEL
				invocationdata.put("com.dorratra.introscope.wps.processtype", listObject);
				invocationdata.put("com.dorratra.introscope.wps.processname", componentName);
			} else {
				modifiedString = stringReplace (modifiedString, "{processtype}", "BusinessProcesses");
				modifiedString = stringReplace (modifiedString, "{processname}", componentName );
				//add process node type and node field to output invocation data
				invocationdata.put("processnodetype", "4"); //      4 - Process with no System context. ex: \ProcessDef
				invocationdata.put("com.dorratra.introscope.wps.processtype", "BusinessProcesses");
				invocationdata.put("com.dorratra.introscope.wps.processname", componentName);
			}

			if (modifiedString!=null)
				modifiedString = modifiedString.replaceAll(":", "_");

			//setting the node's name (used for the process flow map algorithm)
			if (componentName != null && componentName.length() > 0){
				invocationdata.put("processnodeval", componentName.replaceAll(":", "_"));
			}
        } catch (Exception exception) {
			getModuleFeedbackChannel().handleError("WProcServer_Error_BPName", exception);
        }
        
        return modifiedString;
	}

    /**
     * Checks again while holding the class lock, so concurrent first callers build only one
     * InitialContext.
     */
    private static synchronized void getInitialContext() throws NamingException {
        if (minitialContext == null) {
            minitialContext = new InitialContext();
        }
    }

	public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int i, InvocationData invocationData) {
		return null;
    }
	

	/**
	 * Unlike the format method, this reads only JNDI and ignores stored process values. It also
	 * sets processnodeval and processnodetype as side effects.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData ) {
        try {
	        if (minitialContext == null) {
		        getInitialContext();
	        }

	        Context context = (Context)minitialContext.lookup("java:comp/env");

	        String _componentName = (String)context.lookup("sca/componentName");
	        if (_componentName != null && _componentName.length() > 0){
	     	   invocationData.put("processnodeval", _componentName.replaceAll(":", "_"));
	        }
	        
	        String listObject = null;
	        
	        try {
	            listObject = (String)context.lookup("wpcCustomProperties/generatedBy");
	        } catch (NameNotFoundException nException) {
	        	listObject = null;
	        }
	                    
	        if (listObject != null) {
		        invocationData.put("processnodetype", "10"); //     10 - Generated child. ex:\ProcessDefName\Activity or BPEL
	        	return ABlameComponent.getArrayInstance(new Object [] {metricPattern, listObject, "s", _componentName});
	        } else {
	        	invocationData.put("processnodetype", "4"); //      4 - Process with no System context. ex: \ProcessDef
	        }

	        return ABlameComponent.getArrayInstance(new Object [] {metricPattern,"BusinessProcesses",_componentName
	        });	
	        
        } catch (Throwable th) {
        	feedbackChannel.error(th);
        }
        
        return null;
        
	}
	

}
