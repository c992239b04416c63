/*
 * Registers the servlet and EJB helpers with their factories when the agent starts this service.
 * The servlet factory gets the request helper class, then a list of helper class names. The EJB
 * factory gets the EJB helper class and its name. The service keeps no state of its own.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;

import java.util.Map;

/**
 * ServletHelperFactory, an agent service that registers the servlet and EJB agent to app helpers.
 */
public final class ServletHelperFactory implements IAgentService {


    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * The agent and parameters are not used here.
     */
    public void IAgentService_startService(final IAgent agent, final Map parameters) throws Exception {
        //servlet helper hookup
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClass(ServletRequestHelper.class);
        // Besides the request helper, this list names the input stream class and the thread-local
        // map class as strings.
        com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory.setHelperClasses(
                new String[]{ServletRequestHelper.class.getName(),
                        "com.dorratra.introscope.agent.servlet.WilyServletInputStream",
                        "com.dorratra.introscope.agent.servlethelper.PostMaps",
                });

        //EJB helper hookup
        EjbHelperFactory.setHelperClass(EJBHelper.class);
        EjbHelperFactory.setHelperClasses(new String[]{ EJBHelper.class.getName() });

    }
}
