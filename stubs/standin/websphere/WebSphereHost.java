// Stand-in for a WebSphere application server: starts a custom service, then serves requests on a
// thread pool whose PMI statistics count them.
package standin.websphere;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.NotificationConstants;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.runtime.CustomService;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.stat.AverageStatisticImpl;
import com.ibm.ws.pmi.stat.CountStatisticImpl;
import com.ibm.ws.pmi.stat.RangeStatisticImpl;
import com.ibm.ws.pmi.stat.StatsImpl;

/**
 * Arguments: the custom service class, "pmi" or "nopmi", the number of requests, the milliseconds
 * to keep running after them, optionally "noadmin".
 */
public class WebSphereHost implements AdminService
{
	private static final String kNode = "node1";
	private static final String kProcess = "server1";

	private final List<Object[]> fListeners = new ArrayList<Object[]>();

	public String getProcessName()
	{
		return kProcess;
	}

	public String getNodeName()
	{
		return kNode;
	}

	public synchronized void addNotificationListenerExtended(ObjectName query, NotificationListener listener, NotificationFilter filter,
		Object handback)
	{
		fListeners.add(new Object[] { query, listener, filter, handback });
	}

	/** Tells each listener whose query matches the source and whose filter lets the type pass. */
	synchronized void notify(ObjectName source, String type)
	{
		Notification notification = new Notification(type, source, 1);
		for (Object[] l : fListeners)
		{
			NotificationFilter filter = (NotificationFilter) l[2];
			if (((ObjectName) l[0]).apply(source) && (filter == null || filter.isNotificationEnabled(notification)))
				((NotificationListener) l[1]).handleNotification(notification, l[3]);
		}
	}

	public static void main(String[] args) throws Exception
	{
		PmiModuleConfig config = new PmiModuleConfig("threadPoolModule");
		PmiDataInfo created = new PmiDataInfo(1, "CreateCount");
		PmiDataInfo active = new PmiDataInfo(3, "ActiveCount");
		PmiDataInfo time = new PmiDataInfo(12, "ActiveTime");
		config.addData(created);
		config.addData(active);
		config.addData(time);
		CountStatisticImpl createCount = new CountStatisticImpl(created);
		RangeStatisticImpl activeCount = new RangeStatisticImpl(active);
		AverageStatisticImpl activeTime = new AverageStatisticImpl(time);
		StatsImpl pool = new StatsImpl("WebContainer");
		pool.add(createCount);
		pool.add(activeCount);
		pool.add(activeTime);
		StatsImpl module = new StatsImpl("threadPoolModule");
		module.add(pool);
		PmiRegistry.registerModule("threadPoolModule", config, module);
		PmiRegistry.setDisabled(!"pmi".equals(args[1]));

		WebSphereHost host = new WebSphereHost();
		// "noadmin" as a fifth argument: the custom service starts while the server has no admin service
		if (args.length < 5 || !"noadmin".equals(args[4]))
			AdminServiceFactory.setAdminService(host);
		CustomService service = (CustomService) Class.forName(args[0]).newInstance();
		service.initialize(new Properties());
		host.notify(new ObjectName("WebSphere:type=Server,process=" + kProcess + ",node=" + kNode),
			NotificationConstants.TYPE_J2EE_STATE_RUNNING);

		int requests = Integer.parseInt(args[2]);
		for (int i = 0; i < requests; i++)
		{
			long start = System.currentTimeMillis();
			createCount.increment();
			activeCount.increment(1);
			Thread.sleep(10 + i % 20);
			activeTime.add(System.currentTimeMillis() - start);
			// every third request's thread stays busy
			if (i % 3 != 0)
				activeCount.increment(-1);
		}
		Thread.sleep(Long.parseLong(args[3]));
		service.shutdown();
		System.exit(0);
	}
}
