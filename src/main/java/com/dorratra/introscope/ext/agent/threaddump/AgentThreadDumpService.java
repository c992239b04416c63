/*
 * Supplies ThreadDumpBean as the bean class to the inherited bean-registering service and reports
 * VERSION, 2, as this service's version.
 */
package com.dorratra.introscope.ext.agent.threaddump;

import com.dorratra.introscope.agent.beans.AAgentBeanRegisteringService;

public class AgentThreadDumpService extends AAgentBeanRegisteringService
{
	
	public static final int VERSION = 2;
	
	
	public AgentThreadDumpService()
	{
		
		
	}

	protected Class getBeanClass()
	{
		return ThreadDumpBean.class;
	}
	

	

	public  int  IAgentService_getServiceVersion()
	{
		return VERSION;
	}
	
	
	

	

}
