package com.dorratra.introscope.agent.trace.ejb;

/**
 * Agent-to-application helper for EJB objects, reached by the agent without javax.ejb on its own
 * class path. No class calls it through this type, so it declares none of the helper's methods.
 */
public interface IEjbHelper
{
}
