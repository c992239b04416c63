/*
 * Declares the per-stack-type view a thread keeps of the app-map components it is in. Components
 * are pushed with their starting parameters and popped with a callback for their closing
 * parameters and a notice of delivery.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;

import java.util.Map;

/**
 * The app-map components a thread is in for one stack type, outermost first; each component added
 * under another makes an edge from that one to it.
 */
public interface IAppMapStack
{
	/**
	 * Pushes the component on top with the parameters known at its start; the component below it,
	 * if any, is the source of the new edge.
	 */
	public void directAddMapComponent(String component, Map parameters);

	/**
	 * Removes the component and those added after it; the callback adds the parameters known only
	 * at the end, and sent is told whether what the component made reached the Enterprise Manager.
	 */
	public void directRemoveMapComponent(String component, IComponentParameterCallback callback, IAppMapDecisionSupportBean.ICallBackOnSent sent);
}
