/*
 * Offers static registration points for the EJB helper that keep nothing. Both setters ignore
 * their argument.
 */
package com.dorratra.introscope.agent.trace.ejb;

/**
 * Where the servlet helper service registers the EJB helper: the class, and the names of the
 * classes that make it up. No tracer asks for the helper, so nothing is kept.
 */
public final class EjbHelperFactory
{
	private EjbHelperFactory()
	{
	}

	public static void setHelperClass(Class helperClass)
	{
	}

	public static void setHelperClasses(String[] classNames)
	{
	}
}
