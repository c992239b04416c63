// Stand-in for the WebSphere admin service factory: gives the server's admin service.
package com.ibm.websphere.management;

public class AdminServiceFactory
{
	private static AdminService sAdminService;

	/**
	 * Null until the server has started its admin service.
	 */
	public static synchronized AdminService getAdminService()
	{
		return sAdminService;
	}

	public static synchronized void setAdminService(AdminService adminService)
	{
		sAdminService = adminService;
	}
}
