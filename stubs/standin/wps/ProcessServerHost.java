// Stand-in for a process server running one BPEL process and one mediation flow: the process has three activities, the second continued on another thread and the third raising a fault; its last step sends a JMS message that a mediation flow takes on another thread.
package standin.wps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ibm.bpe.engine.ActivityInstance;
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
		String piid = "_PI:90030001";
		List<ActivityInstance> activities = new ArrayList<ActivityInstance>();
		activities.add(new ActivityInstance("ReceiveOrder", piid, null));
		activities.add(new ActivityInstance("ShipOrder", piid, null));
		activities.add(new ActivityInstance("ChargeCard", piid, "CardDeclined"));
		int faults = new ProcessEngine().runProcess(new ProcessTemplate("OrderProcess", new Object()), piid, activities,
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
