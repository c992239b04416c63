package com.dorratra.introscope.agent.trace.ejb;

/**
 * Holds the EJB helper registered by the servlet helper service: the class, and the names of the
 * classes that make it up.
 */
public final class EjbHelperFactory
{
	private static Class sHelperClass;
	private static String[] sHelperClassNames = new String[0];

	private EjbHelperFactory()
	{
	}

	public static synchronized void setHelperClass(Class helperClass)
	{
		sHelperClass = helperClass;
	}

	public static synchronized void setHelperClasses(String[] classNames)
	{
		sHelperClassNames = (String[]) classNames.clone();
	}
}
