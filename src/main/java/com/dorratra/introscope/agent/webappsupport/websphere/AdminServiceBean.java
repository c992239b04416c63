/*
 * Reaches the admin service by reflection on its factory and interface class names, looking the
 * service up afresh on every call. It reads the process and node names by invoking no-argument
 * getters on it.
 */
package com.dorratra.introscope.agent.webappsupport.websphere;

/**
 * The WebSphere admin service, found by reflection so that the agent loads without WebSphere.
 */
public class AdminServiceBean
{
	private static final String kFactoryClassName = "com.ibm.websphere.management.AdminServiceFactory"; // $NON-NLS-1$

	/**
	 * @return the server's AdminService, or null while the server has none
	 */
	public static Object getAdminService() throws Exception
	{
		// Class.forName here uses this class's own loader, so a missing factory class reaches the
		// caller as ClassNotFoundException.
		return Class.forName(kFactoryClassName).getMethod("getAdminService").invoke(null); // $NON-NLS-1$
	}

	/**
	 * @return the name of this server process
	 */
	public static String getAdminServiceProcessName() throws Exception
	{
		return (String) invoke("getProcessName"); // $NON-NLS-1$
	}

	/**
	 * @return the name of the node this server process belongs to
	 */
	public static String getAdminServiceNodeName() throws Exception
	{
		return (String) invoke("getNodeName"); // $NON-NLS-1$
	}

	private static Object invoke(String methodName) throws Exception
	{
		Object adminService = getAdminService();
		// A null service becomes an IllegalStateException, which WebSphereAgentNamer catches along
		// with every other exception.
		if (adminService == null)
			throw new IllegalStateException("No WebSphere admin service yet"); // $NON-NLS-1$
		return Class.forName("com.ibm.websphere.management.AdminService").getMethod(methodName).invoke(adminService); // $NON-NLS-1$
	}
}
