// Stand-in for a process server running one BPEL process and one mediation flow: the process has three activities, the second continued on another thread and the third raising a fault; its last step sends a JMS message that a mediation flow takes on another thread.
package standin.wps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.naming.Context;
import javax.naming.InitialContext;

import com.ibm.bpe.database.Tom;
import com.ibm.bpe.database.TomExtended;
import com.ibm.bpe.engine.ActivityInstance;
import com.ibm.bpe.engine.ActivityTemplate;
import com.ibm.bpe.engine.EngineContext;
import com.ibm.bpe.engine.ProcessEngine;
import com.ibm.bpe.engine.ProcessTemplate;
import com.ibm.ws.sib.api.jms.impl.JmsMsgProducerImpl;
import com.ibm.ws.sib.api.jms.impl.JmsTextMessageImpl;
import com.ibm.ws.sibx.mediation.MediationComponent;
import com.ibm.ws.sibx.mediation.MediationFlow;
import com.ibm.wsspi.sibx.mediation.flow.MediationFlowKey;

/**
 * Runs the process OrderProcess (activities ReceiveOrder, ShipOrder on another thread, ChargeCard
 * raising the fault CardDeclined), then sends "order 42" to the mediation flow OrderMediation of
 * OrderModule, whose listener thread runs the request flow of its operation "uppercase". Prints
 * the faults and the flow's result.
 */
public class ProcessServerHost
{
	public static void main(String[] args) throws Exception
	{
		// The server's component namespace, which "java:" names resolve in.
		System.setProperty(Context.URL_PKG_PREFIXES, "com.ibm.ws.naming");
		new InitialContext().createSubcontext("java:comp/env");

		Tom tom = new TomExtended();
		ProcessTemplate template = new ProcessTemplate("_PT:90010001", "OrderProcess", new Date());
		tom.add(template);
		List<ActivityInstance> activities = new ArrayList<ActivityInstance>();
		String[] names = { "ReceiveOrder", "ShipOrder", "ChargeCard" };
		for (int i = 0; i < names.length; i++)
		{
			String id = "_AT:9002000" + i;
			tom.add(new ActivityTemplate(id, names[i], template.getDisplayId()));
			activities.add(new ActivityInstance(id, names[i].equals("ChargeCard") ? "CardDeclined" : null));
		}
		int faults = new ProcessEngine().runProcess(template, new EngineContext("_PI:90030001", tom, new Object()), activities,
			Arrays.asList("ShipOrder"));
		System.out.println("Faults: " + faults);

		final BlockingQueue<JmsTextMessageImpl> queue = new LinkedBlockingQueue<JmsTextMessageImpl>();
		final MediationFlow flow = new MediationFlow(new MediationComponent("OrderModule", "OrderMediation"),
			new MediationFlowKey("OrderInterface", "uppercase"));
		Thread listener = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					flow.onMessage(queue.take());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		});
		listener.start();
		new JmsMsgProducerImpl(queue).send(new JmsTextMessageImpl("order 42"));
		listener.join();
		System.out.println("Mediation result: " + flow.getLastResult());
	}
}
