// Stand-in for the WebSphere admin service: the server process's name and its notifications.
package com.ibm.websphere.management;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public interface AdminService
{
	public String getProcessName();

	public String getNodeName();

	/**
	 * The listener hears the notifications of every MBean the query matches, now or later.
	 */
	public void addNotificationListenerExtended(ObjectName query, NotificationListener listener, NotificationFilter filter,
		Object handback) throws Exception;
}
