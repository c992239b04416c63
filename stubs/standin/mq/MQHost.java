// Host program for the MQ extension: opens a temporary dynamic reply queue and puts a message, which
// names it, through one queue manager onto a queue of a second one; a receiving thread gets it there and then gets from the empty queue, which fails
// with reason code 2033. Then a JMS sender sends a text message on a queue of the first queue
// manager, which a JMS receiver in another thread receives. An MQ monitor agent answers the MQ
// extension's handshake on a third queue manager (localhost:1414); once it has (or 10 s on, without
// one), a message put on the alias queue ORDERS.ALIAS of the second queue manager is got from its
// base queue ORDERS.
// The program ends when its work is done (the agent's handshake threads would keep it running).
package standin.mq;

import java.util.Hashtable;

import com.ibm.jms.JMSTextMessage;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueueReceiver;
import com.ibm.mq.jms.MQQueueSender;
import com.ibm.mq.jms.MQQueueSession;

public class MQHost
{
	private static final int kOpenInputAsQueueDefinition = 1;
	private static final int kOpenOutput = 16;
	private static final int kOpenInquire = 32;

	public static void main(String[] args) throws Exception
	{
		String text = (args.length > 0) ? args[0] : "order 1";
		System.setProperty("standin.mq.aliases", "QM2/ORDERS.ALIAS=ORDERS");
		MQMonitorAgent monitor = new MQMonitorAgent("MQMONITOR1", "QMH", "localhost", 1414);
		final MQQueueManager sender = new MQQueueManager("QM1", connection("mqhost1", 1414));
		MQQueueManager receiver = new MQQueueManager("QM2", connection("mqhost2", 1415));
		MQQueue reply = sender.accessQueue("SYSTEM.DEFAULT.MODEL.QUEUE", kOpenInputAsQueueDefinition, "", "REPLY.*", "");
		monitor.start("CA_WILY_HANDSHAKE", "CA_WILY_AUTODISCOVERY");

		MQQueue out = sender.accessQueue("ORDERS", kOpenOutput, "QM2", null, null);
		MQMessage message = new MQMessage();
		message.setReplyToQueueName(reply.name);
		message.writeString(text);
		out.put(message, new MQPutMessageOptions());
		out.close();

		final MQQueue in = receiver.accessQueue("ORDERS", kOpenInputAsQueueDefinition);
		run(new Work()
		{
			public void run() throws Exception
			{
				MQMessage received = new MQMessage();
				in.get(received, new MQGetMessageOptions());
				System.out.println("received on QM2/ORDERS: " + received.readLine());
				try
				{
					in.get(new MQMessage(), new MQGetMessageOptions());
				}
				catch (MQException e)
				{
					System.out.println("second get: reason code " + e.reasonCode);
				}
			}
		});

		MQQueueSession session = new MQQueueSession(sender);
		MQQueueSender jmsSender = session.createSender(session.createQueue("ORDERS.JMS"));
		JMSTextMessage jmsMessage = session.createTextMessage(text);
		jmsMessage.setStringProperty("customer", "C7");
		jmsSender.send(jmsMessage);
		run(new Work()
		{
			public void run() throws Exception
			{
				MQQueueSession session = new MQQueueSession(sender);
				MQQueueReceiver jmsReceiver = session.createReceiver(session.createQueue("ORDERS.JMS"));
				JMSTextMessage received = (JMSTextMessage) jmsReceiver.receive(2000);
				System.out.println("received by JMS on QM1/ORDERS.JMS: " + received.getText() + " for customer "
						+ received.getStringProperty("customer"));
			}
		});

		if (!monitor.awaitHandshake(10000))
			System.out.println("no handshake with the MQ monitor agent");
		// the extension's handshake reader takes the monitor agent's answer from the queue
		Thread.sleep(500);
		MQQueue alias = receiver.accessQueue("ORDERS.ALIAS", kOpenOutput);
		MQMessage aliased = new MQMessage();
		aliased.writeString(text + " (alias)");
		alias.put(aliased, new MQPutMessageOptions());
		alias.close();
		MQMessage received = new MQMessage();
		in.get(received, new MQGetMessageOptions());
		System.out.println("received on QM2/ORDERS through ORDERS.ALIAS: " + received.readLine() + ", report options "
				+ received.getReport() + ", reply-to queue '" + received.getReplyToQueueName().trim() + "'");
		MQQueue activity = receiver.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", kOpenInquire);
		System.out.println("activity queue of QM2: " + activity.getCurrentDepth() + " message(s)");
		in.close();
		reply.close();
		sender.disconnect();
		receiver.disconnect();
		// one harvest, so that the metrics reach the Enterprise Manager
		Thread.sleep(args.length > 1 ? Long.parseLong(args[1]) : 2500);
		System.exit(0);
	}

	private interface Work
	{
		void run() throws Exception;
	}

	/**
	 * Runs work in a thread of its own and waits for it; its failure is this thread's.
	 */
	private static void run(final Work work) throws Exception
	{
		final Exception[] failure = new Exception[1];
		Thread t = new Thread("receiver")
		{
			public void run()
			{
				try
				{
					work.run();
				}
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		};
		t.start();
		t.join();
		if (failure[0] != null)
			throw failure[0];
	}

	private static Hashtable<String, Object> connection(String host, int port)
	{
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("hostname", host);
		p.put("port", Integer.valueOf(port));
		p.put("channel", "APP.SVRCONN");
		return p;
	}
}
