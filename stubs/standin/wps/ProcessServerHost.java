// Stand-in for a process server running two BPEL processes and one mediation flow: each process has an activity continued on another thread and one raising a fault; then a JMS message is sent that a mediation flow takes on another thread.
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
 * raising the fault CardDeclined) and the process RefundProcess (ReceiveRefund, CreditAccount on
 * another thread raising the fault AccountClosed), then sends "order 42" to the mediation flow
 * OrderMediation of OrderModule, whose listener thread runs the request flow of its operation
 * "uppercase". Prints the faults and the flow's result.
 */
public class ProcessServerHost
{
	public static void main(String[] args) throws Exception
	{
		// The server's component namespace, which "java:" names resolve in.
		System.setProperty(Context.URL_PKG_PREFIXES, "com.ibm.ws.naming");
		new InitialContext().createSubcontext("java:comp/env");

		Tom tom = new TomExtended();
		int faults = runProcess(tom, "_PT:90010001", "OrderProcess", "_PI:90030001", new String[] { "ReceiveOrder", "ShipOrder", "ChargeCard" },
			"ShipOrder", "ChargeCard", "CardDeclined");
		faults += runProcess(tom, "_PT:90010002", "RefundProcess", "_PI:90030002", new String[] { "ReceiveRefund", "CreditAccount" },
			"CreditAccount", "CreditAccount", "AccountClosed");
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

	/**
	 * Runs an instance piid of the process named name, of the given activities: onOtherThread on a
	 * thread of its own, faulty raising the fault faultName. Returns the number of faults raised.
	 */
	private static int runProcess(Tom tom, String templateId, String name, String piid, String[] activityNames, String onOtherThread,
		String faulty, String faultName) throws InterruptedException
	{
		ProcessTemplate template = new ProcessTemplate(templateId, name, new Date());
		tom.add(template);
		List<ActivityInstance> activities = new ArrayList<ActivityInstance>();
		for (int i = 0; i < activityNames.length; i++)
		{
			String id = templateId.replace("_PT:", "_AT:") + i;
			tom.add(new ActivityTemplate(id, activityNames[i], template.getDisplayId()));
			activities.add(new ActivityInstance(id, activityNames[i].equals(faulty) ? faultName : null));
		}
		return new ProcessEngine().runProcess(template, new EngineContext(piid, tom, new Object()), activities, Arrays.asList(onOtherThread));
	}
}
