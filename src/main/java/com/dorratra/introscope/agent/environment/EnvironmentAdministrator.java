/*
 * Polls an application-server callback for the agent's name on a heartbeat behavior, keeps the
 * first non-blank trimmed name and notifies environment-change listeners; separately it gives the
 * host's canonical name and the addresses of its up interfaces.
 * setAppserverEnvironmentInfoCallback registers the polling behavior, and askCallback runs on each
 * tick under this object's lock, sharing fCallback, fBehavior and the name with the setter and
 * getter. Once a name arrives or the callback fails permanently, the behavior is removed and the
 * callback dropped, so polling ends.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the agent learns about the application server it runs in: the agent name that an
 * extension's callback gives. The callback is asked on the heartbeat until it gives a non-empty
 * name or fails for good.
 */
public class EnvironmentAdministrator
{
	/**
	 * Passed as the period when the polling behavior is added to the heartbeat.
	 */
	public static final long kCallbackPeriodMillis = 1000L;

	private final IntervalHeartbeat fHeartbeat;
	private final IModuleFeedbackChannel fFeedback;
	private IAppserverEnvironmentInfoCallback fCallback;
	private IRegisteredBehavior fBehavior;
	private String fAppserverAgentName;
	private final List<IEnvironmentChangeListener> fEnvironmentChangeListeners = new CopyOnWriteArrayList<IEnvironmentChangeListener>();

	public EnvironmentAdministrator(IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback)
	{
		fHeartbeat = heartbeat;
		fFeedback = feedback;
	}

	public synchronized void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback callback)
	{
		// Removing the earlier behavior first keeps at most one polling behavior, so a second
		// callback replaces the first instead of both being polled.
		if (fBehavior != null)
			fHeartbeat.removeBehavior(fBehavior);
		fCallback = callback;
		// The runnable ignores the heartbeat's timestamp and only delegates to askCallback, which
		// takes this object's lock.
		fBehavior = fHeartbeat.addBehavior(new ITimestampedRunnable()
		{
			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				askCallback();
			}
		}, "Application Server Agent Name", true, kCallbackPeriodMillis, false); // $NON-NLS-1$
	}

	/**
	 * The name the application server gave, or null while it has given none.
	 */
	public synchronized String getAppserverAgentName()
	{
		return fAppserverAgentName;
	}

	/**
	 * Returns at once after polling has ended, since fCallback is nulled then, so a tick that
	 * still fires after removal does nothing.
	 */
	synchronized void askCallback()
	{
		if (fCallback == null)
			return;
		boolean done;
		try
		{
			String name = fCallback.IAppserverEnvironmentInfoCallback_getAgentName();
			// A null or whitespace-only name counts as not ready, so the callback is asked again;
			// e.g. "  web01 " is stored as "web01" and ends polling.
			done = name != null && name.trim().length() > 0;
			if (done)
			{
				fAppserverAgentName = name.trim();
				fFeedback.info("The application server names the agent " + fAppserverAgentName); // $NON-NLS-1$
				// Listeners are called while this object's lock is held, before the behavior is
				// removed below.
				fireEnvironmentChanged();
			}
		}
		catch (CallbackFailedTemporarilyException e)
		{
			done = false;
		}
		catch (CallbackFailedPermanentlyException e)
		{
			fFeedback.warn("The application server cannot name the agent: " + e.getMessage()); // $NON-NLS-1$
			done = true;
		}
		// A stored name and a permanent failure both remove the behavior and null the callback, so
		// the name is set at most once per callback.
		if (done)
		{
			fHeartbeat.removeBehavior(fBehavior);
			fBehavior = null;
			fCallback = null;
		}
	}

	// listeners of environment changes (the app map resends its environment edge) and the
	// host's names and addresses
	/**
	 * Told when what the agent knows of its environment changes.
	 */
	public interface IEnvironmentChangeListener
	{
		public void environmentChanged();
	}

	/**
	 * The list is copy-on-write, so a listener added while an event is being fired does not
	 * disturb that iteration.
	 */
	public void addEnvironmentChangeListener(IEnvironmentChangeListener listener)
	{
		fEnvironmentChangeListeners.add(listener);
	}

	private void fireEnvironmentChanged()
	{
		for (IEnvironmentChangeListener listener : fEnvironmentChangeListeners)
			listener.environmentChanged();
	}

	public String getFullyQualifiedHostname() throws UnknownHostException
	{
		// May do a name lookup; throws UnknownHostException when the local host's name cannot be
		// resolved.
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	/**
	 * The addresses of the host's network interfaces that are up, keyed "NetInterface.<name>", each a
	 * comma-separated list.
	 */
	public Map calculateNetInterfaceProperties()
	{
		// A TreeMap returns the keys in sorted order, e.g. NetInterface.eth0 before
		// NetInterface.lo.
		Map<String, String> properties = new TreeMap<String, String>();
		try
		{
			// getNetworkInterfaces may return null where the machine has no interface, hence the
			// null test; a SocketException from it or from isUp ends the listing and keeps the
			// interfaces gathered so far.
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();)
			{
				NetworkInterface ni = e.nextElement();
				if (!ni.isUp())
					continue;
				StringBuilder addresses = new StringBuilder();
				for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();)
				{
					if (addresses.length() > 0)
						addresses.append(',');
					addresses.append(a.nextElement().getHostAddress());
				}
				properties.put("NetInterface." + ni.getName(), addresses.toString()); // $NON-NLS-1$
			}
		}
		catch (SocketException e)
		{
			fFeedback.warn("Cannot list the network interfaces: " + e.getMessage()); // $NON-NLS-1$
		}
		return properties;
	}
}
