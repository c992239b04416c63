/*
 * Names business process metrics from entries in the calling component's JNDI environment. A
 * single InitialContext is created lazily and shared by all instances through a static field. Each
 * call looks up java:comp/env and reads validFrom, sca/componentName and the optional
 * wpcCustomProperties/generatedBy entry. When generatedBy is present, the process is filed under
 * that value plus "s"; otherwise it goes under BusinessProcesses. In both cases the component name
 * is suffixed with "_" and validFrom. The format hook also records a node type and node value in
 * the invocation data for the process flow map.
 */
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

public class ProcessAndTimeNameFormatter extends WPSNameFormatter {

    /**
     * This field is shared across all instances, set on first use by getInitialContext and never
     * reset.
     */
    protected static InitialContext minitialContext = null;
    
	public ProcessAndTimeNameFormatter(IAgent agent){
		super(agent);
	}
    
    protected String WPSNameFormatter_format(String metricName, InvocationData invocationdata ) {

        String modifiedString = metricName;
        String _validFrom = null;
        String _componentName = null;
        String listObject = null;
        
        try {
        	// The unsynchronised null check avoids locking on every call; getInitialContext
        	// repeats the check under the class lock.
        	if (minitialContext == null) {
        		getInitialContext();
        	}

            // java:comp/env resolves against the naming environment of the component running on
            // the current thread, so the values depend on which application is executing.
            Context context = (Context)minitialContext.lookup("java:comp/env");
            _validFrom = (String)context.lookup("validFrom");
            _componentName = (String)context.lookup("sca/componentName");
            
            // A missing generatedBy entry is expected and selects the BusinessProcesses branch. A
            // missing validFrom or component name instead reaches the outer catch before any
            // replacement, leaving the metric name unchanged.
            try {
                listObject = (String)context.lookup("wpcCustomProperties/generatedBy");
            } catch (NameNotFoundException nException) {
            	listObject = null;
            }
                        
            if (listObject != null) {
            	listObject = listObject + "s";
            	// For example, generatedBy "BPEL", component "Order" and validFrom "v1" give the
            	// replacement text "BPELs|Order_v1".
            	modifiedString = stringReplace (modifiedString, "{processname}", (listObject + "|" + _componentName + "_" + _validFrom) );
            	
            	//add process node type and node field to output invocation data
            	invocationdata.put("processnodetype", "10"); //     10 - Generated child. ex:\ProcessDefName\Activity or BPEL
            } else {
            	modifiedString = stringReplace (modifiedString, "{processname}", ("BusinessProcesses|" + _componentName + "_" + _validFrom) ); 
            	//add process node type and node field to output invocation data
            	invocationdata.put("processnodetype", "4"); //      4 - Process with no System context. ex: \ProcessDef
            }
        
            // Colons are replaced after substitution, so none from the component name or validFrom
            // remain in the returned name.
            if (modifiedString!=null)
        	    modifiedString= modifiedString.replaceAll(":", "_");
 
            //setting the node's name (used for the process flow map algorithm)
            if (_componentName!=null && _componentName.length()>0){
         	   // The node value is set only for a non-empty component name and carries the
         	   // validFrom suffix but not the list prefix.
         	   invocationdata.put("processnodeval", _componentName.replaceAll(":", "_")+"_"+_validFrom);
     		}
             
        } catch (Exception exception) {
        	getModuleFeedbackChannel().handleError("WProcServer_Error_BPName", exception);
        }
        
        return modifiedString;
	}

    /**
     * Synchronised on the class, so concurrent first calls from the format hook and getKey create
     * one context.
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
	 * Makes the same naming decision as the format hook but writes nothing to the invocation data.
	 * The generatedBy value and its "s" are separate key elements here rather than one string.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String metricPattern, InvocationData invocationData ) {
        try {
 	        if (minitialContext == null) {
 		        getInitialContext();
	        }

	        Context context = (Context)minitialContext.lookup("java:comp/env");
	        String _validFrom = (String)context.lookup("validFrom");
	        String _componentName = (String)context.lookup("sca/componentName");
	        String listObject = null;
	        
	        try {
	            listObject = (String)context.lookup("wpcCustomProperties/generatedBy");
	        } catch (NameNotFoundException nException) {
	        	listObject = null;
	        }
	                    
	        if (listObject != null) {
	        	return ABlameComponent.getArrayInstance(new Object [] {metricPattern, listObject, "s", _componentName, _validFrom});
	        } 

	        return ABlameComponent.getArrayInstance(new Object [] {metricPattern,"BusinessProcesses",_componentName, _validFrom});	
	        
        } catch (Throwable th) {
        	// Any failure, such as a missing validFrom or component name entry, goes to the
        	// caller's channel and yields a null key.
        	feedbackChannel.error(th);
        }
        
        return null;
        
	}
	

}
