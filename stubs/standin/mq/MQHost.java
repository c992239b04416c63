// Host program for the MQ extension: puts a message through one queue manager onto a queue of a
// second one; a receiving thread gets it there and then gets from the empty queue, which fails
// with reason code 2033.
package standin.mq;

import java.util.Hashtable;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

public class MQHost
{
	private static final int kOpenInputAsQueueDefinition = 1;
	private static final int kOpenOutput = 16;

	public static void main(String[] args) throws Exception
	{
		String text = (args.length > 0) ? args[0] : "order 1";
		MQQueueManager sender = new MQQueueManager("QM1", connection("mqhost1", 1414));
		MQQueueManager receiver = new MQQueueManager("QM2", connection("mqhost2", 1415));

		MQQueue out = sender.accessQueue("ORDERS", kOpenOutput, "QM2", null, null);
		MQMessage message = new MQMessage();
		message.writeString(text);
		out.put(message, new MQPutMessageOptions());
		out.close();

		final MQQueue in = receiver.accessQueue("ORDERS", kOpenInputAsQueueDefinition);
		final Exception[] failure = new Exception[1];
		Thread receiving = new Thread("receiver")
		{
			public void run()
			{
				try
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
				catch (Exception e)
				{
					failure[0] = e;
				}
			}
		};
		receiving.start();
		receiving.join();
		if (failure[0] != null)
			throw failure[0];
		in.close();
		sender.disconnect();
		receiver.disconnect();
		// one harvest, so that the metrics reach the Enterprise Manager
		Thread.sleep(args.length > 1 ? Long.parseLong(args[1]) : 2500);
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
