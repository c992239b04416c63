// Stands in for an MQ monitor agent, the other side of the MQ extension's handshake and discovery:
// on the handshake queue it answers each client agent's message (addressed by message id to this
// agent) with its status ALL_QM_MONITORED, addressed to that client agent; from the discovery queue
// it takes the queue packets the client agents send. Its threads end with the program.
package standin.mq;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

public class MQMonitorAgent
{
	private static final int kOpenInputShared = 2;
	private static final int kOpenOutput = 16;
	private static final int kWait = 1;
	private static final String kClientStart = "MQCLIENT_AGENT_START_STRING-|-";

	private final String fName;
	private final MQQueueManager fQueueManager;
	private final CountDownLatch fAnswered = new CountDownLatch(1);

	/**
	 * Connects to queue manager qmName, which then listens at host and port.
	 */
	public MQMonitorAgent(String name, String qmName, String host, int port) throws Exception
	{
		fName = name;
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("hostname", host);
		p.put("port", Integer.valueOf(port));
		p.put("channel", "SYSTEM.AUTO.SVRCONN");
		fQueueManager = new MQQueueManager(qmName, p);
	}

	public void start(String handshakeQueue, String discoveryQueue) throws Exception
	{
		final MQQueue handshake = fQueueManager.accessQueue(handshakeQueue, kOpenInputShared | kOpenOutput);
		final MQQueue discovery = fQueueManager.accessQueue(discoveryQueue, kOpenInputShared);
		daemon(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
						answer(handshake, next(handshake, fName));
				}
				catch (Exception e)
				{
					System.out.println("monitor " + fName + ": handshake ended: " + e);
				}
			}
		});
		daemon(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						MQMessage m = next(discovery, null);
						System.out.println("monitor " + fName + ": discovery packet from " + new String(m.getMessageId(), "UTF-8").trim()
								+ ", " + m.getDataLength() + " bytes");
					}
				}
				catch (Exception e)
				{
					System.out.println("monitor " + fName + ": discovery ended: " + e);
				}
			}
		});
	}

	/**
	 * Waits until this agent has answered a client agent's handshake.
	 */
	public boolean awaitHandshake(long millis) throws InterruptedException
	{
		return fAnswered.await(millis, TimeUnit.MILLISECONDS);
	}

	private static MQMessage next(MQQueue queue, String messageId) throws Exception
	{
		MQMessage m = new MQMessage();
		if (messageId != null)
			m.messageId = messageId.getBytes("UTF-8");
		MQGetMessageOptions options = new MQGetMessageOptions();
		options.options = kWait;
		options.waitInterval = -1;
		queue.get(m, options);
		return m;
	}

	private void answer(MQQueue handshake, MQMessage request) throws Exception
	{
		String text = request.readLine();
		if (text == null || !text.startsWith(kClientStart))
			return;
		String client = text.substring(kClientStart.length());
		System.out.println("monitor " + fName + ": handshake from " + client);
		MQMessage reply = new MQMessage();
		reply.messageId = client.getBytes("UTF-8");
		reply.writeString("MQMONITOR_AGENT_START_STRING-|-" + fName + "-|-ALL_QM_MONITORED");
		handshake.put(reply, new MQPutMessageOptions());
		fAnswered.countDown();
	}

	private static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "monitor agent");
		t.setDaemon(true);
		t.start();
	}
}
