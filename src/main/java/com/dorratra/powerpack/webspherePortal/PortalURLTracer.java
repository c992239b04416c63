package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.PPUtils;
import com.dorratra.powerpack.webspherePortal.utils.PortalNameUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * Stores the portal URL title for the current thread: "Virtual Portal|<name>" for a virtual portal,
 * otherwise "Portal".
 */
public class PortalURLTracer extends ASingleInstanceTracerFactory
{


	protected final IAgent fAgent;

	/**
	 * @return String - the name of this tracer
	 */
	public static String getTracerName()
	{
		return "PortalURLTracer";
	}

	/**
	 * Constructor. Puts the agent in fAgent.
	 * 
	 * @param agent -
	 *            An IAgent parameter
	 * @param parameters -
	 *            An AttributeListing parameter
	 * @param probe -
	 *            A ProbeIdentification parameter
	 * @param sampleTracedObject -
	 *            An Object parameter
	 * @throws AgentNotAvailableException
	 */
	public PortalURLTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
			throws AgentNotAvailableException
	{
		super(agent, parameters, probe, sampleTracedObject);
		fAgent = agent;
	}

	/**
	 * Start trace point Store wall clock time in invocation object
	 * 
	 * @param tracerIndex -
	 *            An int parameter
	 * @param invocationData -
	 *            An InvocationData parameter
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		invocationData.storeWallClockStartTime();

		Object oHttpReq = invocationData.getInvocationParameterAsObject(0); //index for the HTTPreq is 0	

		// Get the current classloader.
		Object invokedObject = invocationData.getInvocationObject();
		// Reading the class loader needs a non-null invocation object. A static target throws
		// NullPointerException here.
		ClassLoader loader = invokedObject.getClass().getClassLoader();

		// Get the PortalURL
		PortalNameUtil urlTracer = new PortalNameUtil(fAgent, loader);	
		
		String portalType = urlTracer.getPortalType(oHttpReq);
		
		
		// The comparison is case-sensitive. A null type or any value other than "virtual" is
		// treated as the default portal.
		if (portalType != null && portalType.equals("virtual"))
			{
			  // If a virtual portal's name cannot be found, no URL title is set. Any value already
			  // on this thread stays, and if there is none, the page tracers record no metrics.
			  String vPortalName = urlTracer.getVirtualPortalName(oHttpReq);
			  
			  if (vPortalName != null) {
				  // The name is made metric-safe before the "|" segment is added. A virtual portal
				  // named "sales" becomes "Virtual Portal|sales".
				  vPortalName = PPUtils.validateForMetric(vPortalName);
				  PortalInfo.setURL("Virtual Portal|" + vPortalName);
			  }	  
			}
		else	{
		  PortalInfo.setURL("Portal");
		}
						
		// The request is stored whether or not a URL title was set above.
		PortalInfo.setHttpReq(oHttpReq);
			
		
		
	}


	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	{
	}
	
	/**
	 * An exit point has no re-entry issues, return none
	 */
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	/**
	 * Is this a shutoff?
	 * 
	 * @return boolean - is the tracer shutoff?
	 */
	@Override
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
}
