/*
 * Wraps the agent's one server connection: it answers connection questions, tells observers at
 * once when connected, and queues commands for the server's services. Commands go into an
 * insertion-ordered map under their key, or under a fresh key for bridge commands. A daemon
 * thread, started by the first queued command, drains the map every half second, and a shutdown
 * hook drains it once more at exit. A drain takes a copy under the queue lock and sends outside
 * it, so queuing never waits on a slow send.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.enterprise.IEnterpriseManagerConnection;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.INameChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's connection to its Enterprise Manager.
 */
public class IsengardServerConnectionManager
{
	private final ConnectedServer fConnectedServer;
	// the queue of commands for the Enterprise Manager's services
	private final IEnterpriseManagerConnection fConnection;
	/**
	 * Keys are consolidation keys for consolidable commands and unique Objects for bridge
	 * commands, so only consolidable commands merge; values are the commands in first-queued
	 * order.
	 */
	private final Map<Object, Object> fCommandQueue = new LinkedHashMap<Object, Object>();
	/**
	 * Null until the first command is queued; read and set only under the queue lock.
	 */
	private Thread fCommandSender;
	/**
	 * The sender sleeps this long before each drain, so commands arriving within one period go out
	 * together and those with equal keys merge.
	 */
	public static final long kCommandSendPeriodMillis = 500L;

	/**
	 * @param connection null when the agent has no Enterprise Manager
	 */
	public IsengardServerConnectionManager(IEnterpriseManagerConnection connection)
	{
		fConnection = connection;
		// No ConnectedServer is made without a connection, and every null check below treats that
		// case as not connected.
		fConnectedServer = (connection == null) ? null : new ConnectedServer(connection);
	}

	/**
	 * @return null while no server is connected
	 */
	public ConnectedServer getConnectedServer()
	{
		return fConnectedServer;
	}

	/**
	 * The observer is told at once when the server is connected; the in-process Enterprise Manager
	 * never goes down.
	 */
	public void addConnectionObserver(IServerConnectionNotification observer)
	{
		// Only connectionUp is ever sent, and the observer is not kept, so it hears of no later
		// change.
		if (fConnectedServer != null && fConnectedServer.isConnected())
			observer.connectionUp();
	}

	// observers of the Enterprise Manager connection (MQAgentService, AppMapOracle)
	/**
	 * The observer is told at once when the server is connected; the in-process Enterprise Manager
	 * never goes down.
	 */
	public void addConnectionObserver(IServerConnectionObserver observer)
	{
		// As above: the observer gets serverConnected at once or nothing, and is not kept.
		if (fConnectedServer != null && fConnectedServer.isConnected())
			observer.serverConnected();
	}

	// the connected server's post office, and listeners of the agent name the server settles on
	/**
	 * @return null while no server is connected
	 */
	public PostOffice getPostOffice()
	{
		return (fConnectedServer == null) ? null : fConnectedServer.getPostOffice();
	}

	/**
	 * The in-process Enterprise Manager takes the agent's name as it is and never renames it, so
	 * the listener is not called.
	 */
	public void addNegotiatedNameChangeListener(INameChangeListener listener)
	{
	}

	/**
	 * Queues a command for the Enterprise Manager; one already waiting with the same key takes it in.
	 * @return false when no server is connected (the command is not queued)
	 */
	public boolean addToCommandQueue(IConsolidableAgentCommand command)
	{
		if (fConnectedServer == null || !fConnectedServer.isConnected())
			return false;
		synchronized (fCommandQueue)
		{
			// Looks up by key, so a later command with the same key merges into the waiting one,
			// which keeps its place in the send order.
			IConsolidableAgentCommand waiting = (IConsolidableAgentCommand) fCommandQueue.get(command.getKey());
			if (waiting != null)
				waiting.merge(command);
			else
				fCommandQueue.put(command.getKey(), command);
			// Called under the queue lock, so only one sender thread is ever started.
			startCommandSender();
		}
		return true;
	}

	/**
	 * Queues a command for the Enterprise Manager's agent bridge.
	 * @return false when no server is connected
	 */
	public boolean addToCommandQueue(IAgentBridgeCommand command)
	{
		if (fConnectedServer == null || !fConnectedServer.isConnected())
			return false;
		synchronized (fCommandQueue)
		{
			// A fresh Object equals no other key, so bridge commands never merge and each is sent
			// and told its outcome on its own.
			fCommandQueue.put(new Object(), command);
			startCommandSender();
		}
		return true;
	}

	private void startCommandSender()
	{
		// Once started, the sender thread is kept for the life of the process.
		if (fCommandSender != null)
			return;
		fCommandSender = new Thread("Enterprise Manager Command Sender") // $NON-NLS-1$
		{
			public void run()
			{
				while (true)
				{
					try
					{
						// Sleeping first means a command queued just now waits up to one period
						// before it goes out.
						Thread.sleep(kCommandSendPeriodMillis);
					}
					catch (InterruptedException e)
					{
						// Interruption ends the loop for good.
						return;
					}
					sendQueuedCommands();
				}
			}
		};
		// A daemon thread does not keep the process alive.
		fCommandSender.setDaemon(true);
		fCommandSender.start();
		// what is still queued when the program ends is sent then
		Runtime.getRuntime().addShutdownHook(new Thread("Enterprise Manager Command Sender at Exit") // $NON-NLS-1$
		{
			public void run()
			{
				// Drains whatever is still queued at exit; the hook is registered once, together
				// with the sender thread.
				sendQueuedCommands();
			}
		});
	}

	/**
	 * Hands each waiting command to the service it is for and tells it the outcome: 0 sent, 1 the
	 * connection does not offer the service, 2 the send failed.
	 */
	void sendQueuedCommands()
	{
		List<Object> commands;
		synchronized (fCommandQueue)
		{
			// Copy and clear happen together under the lock, so commands queued during the sends
			// wait for the next drain and are neither lost nor sent twice.
			commands = new ArrayList<Object>(fCommandQueue.values());
			fCommandQueue.clear();
		}
		for (Object command : commands)
		{
			int result;
			try
			{
				// The service used depends on the connection's own types. Example: an app-map
				// command with a connection implementing IAppMapAgentService runs and gets 0, or
				// gets 2 if it throws ConnectionException; without that service it is not run and
				// gets 1.
				if (command instanceof IConsolidableAppMapAgentServiceCommand && fConnection instanceof IAppMapAgentService)
				{
					((IConsolidableAppMapAgentServiceCommand) command).handleAgentCommand((IAppMapAgentService) fConnection);
					result = 0;
				}
				else if (command instanceof IAgentBridgeCommand && fConnection instanceof IAgentBridgeService)
				{
					((IAgentBridgeCommand) command).handleAgentCommand((IAgentBridgeService) fConnection);
					result = 0;
				}
				else
					result = 1;
			}
			catch (ConnectionException e)
			{
				// Only a ConnectionException maps to 2.
				result = 2;
			}
			// Every queued value is one of the two command types, so the cast in the else branch
			// holds; a command implementing both is told through the bridge callback.
			if (command instanceof IAgentBridgeCommand)
				((IAgentBridgeCommand) command).onAgentCommandCompletion(result);
			else
				((IConsolidableAgentCommand) command).onAgentCommandCompletion(result);
		}
	}
}
