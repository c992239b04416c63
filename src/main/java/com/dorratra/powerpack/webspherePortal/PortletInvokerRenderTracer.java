/*
 * After a traced invoker call returns, looks up the invoked object in the portlet name cache. When
 * a name is cached, it is stored as the thread's last portlet name in PortalInfo. The start hook
 * does nothing.
 */
package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webspherePortal.utils.PortletNameCacheHashMap;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class PortletInvokerRenderTracer extends ASingleInstanceTracerFactory
{

	protected final IAgent fAgent;

	// Cache of invoker objects to portlet names
	protected static Map hashMap;

	public PortletInvokerRenderTracer(IAgent agent, AttributeListing autoTrace, ProbeIdentification rc,
			Object sampleTraceeInstance)
	{
		super(agent, autoTrace, rc, sampleTraceeInstance);
		this.fAgent = agent;
		// The static field is reassigned from PortletNameCacheHashMap.instance() each time an
		// instance is built, and finishTrace depends on that having happened.
		hashMap = PortletNameCacheHashMap.instance();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		//get the invoker object
		Object invokerObject = data.getInvocationObject();

		//get the portlet name from the hashmap
		String portletName = null;
		portletName = (String) hashMap.get(invokerObject);

		// An object that is not in the cache keeps the previous last portlet name rather than
		// clearing it.
		if (portletName != null)
			PortalInfo.setLastPortletName(portletName);

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	@Override
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
