/*
 * Formats metric names for the control-walk probe by replacing {request_url} with the request URL
 * reached from the walk's root node and {lifecycle_phase} with a readable phase name taken from
 * the visitor argument. The URL lookup goes through the PortalNameFormatter helpers and check_url;
 * a missing root node or context is reported to module feedback and replaced by Unknown URL.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

public final class ControlWalkerNameFormatter extends PortalNameFormatter implements INameFormatter 
{
//  Lifecycle phases: init, loadState, load, raiseChangeEvents, preRender, saveState, render, dispose
  String [] kastVisitorTypes_UglyNames = {"UIControl.init", "UIControl.loadState", "UIControl.load", "UIControl.raiseChangeEvents", "UIControl.preRender", "UIControl.saveState", "UIControl.render", "UIControl.dispose"};
  String [] kastVisitorTypes_PrettyNames = {"Init", "Load State", "Load", "Raise Change Events", "Pre-Render", "Save State", "Render", "Dispose"};
	
  private static final String kstPlaceholder_LifecyclePhase = "{lifecycle_phase}";
  private static final String kstUnknownLifecyclePhase = "Unknown Lifecycle Phase";
  
  public ControlWalkerNameFormatter()
  {
	super();
  }

  public ControlWalkerNameFormatter(IAgent agent)
  {
	super(agent);
  }
  
  @Override
  public String getNameFormatterName() {
	  return "ControlWalkerNameFormatter";
	}

  private String getRequestUrl(InvocationData data)
  {
    // Argument 1 is the root node; without it or its context no URL can be found.
    Object rootNode = getParameter(data, 1);
	if (rootNode == null) {
		fAgent.IAgent_getModuleFeedback().error("Error: " + getNameFormatterName() + ": rootNode is null");
        return "Unknown URL";
	}
	Object context = getContext(rootNode, data);
	if (context == null) {
		fAgent.IAgent_getModuleFeedback().error("Error: " + getNameFormatterName() + ": context is null");
		return "Unknown URL";		
	}
  	String result = getRequestUrlFromContext(context, data);
    return check_url(result);
  }
  
  private String formatLifecyclePhase(InvocationData data)
  {
	    Object visitorType = getParameter(data, 0);
	    if (visitorType != null) {
	    	String temp = visitorType.toString();
	    	if (temp.startsWith("Lifecycle: ")) 
	    	  temp = temp.substring(11); 
		    // The first listed phase found anywhere in the text wins, and loadState is listed
		    // before load, so UIControl.loadState maps to Load State rather than Load; "Lifecycle:
		    // UIControl.render" loses its 11-character prefix and maps to Render.
		    for (int i = 0; i < kastVisitorTypes_UglyNames.length; i++) {
		    	if (temp.indexOf(kastVisitorTypes_UglyNames[i]) >= 0) 
		    	  return kastVisitorTypes_PrettyNames[i];
		    }
	    }
	    return kstUnknownLifecyclePhase;
  }
  
  /**
   * A null name is returned unchanged; the URL placeholder is replaced before the phase
   * placeholder.
   */
  public final String INameFormatter_format(String name, InvocationData data) 
  {
	if (name != null) 
	{               
		String formatted = name;
		if (formatted.indexOf("{request_url}", 0) >= 0) 
	    	formatted = StringUtils.replace(formatted, "{request_url}", getRequestUrl(data));  
  	    if (formatted.indexOf(kstPlaceholder_LifecyclePhase, 0) >= 0) 
	        formatted = StringUtils.replace(formatted, kstPlaceholder_LifecyclePhase, formatLifecyclePhase(data));  
	    return formatted;
    }
	return name;
  }
}
