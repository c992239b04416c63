// Stand-in host program for a TIBCO BusinessWorks engine: it starts the engine, runs two jobs (one calling two subprocesses, one whose activity fails), makes a SOAP call and a failing one, and invokes one Hawk method.
package standin.tibcobw;

import java.util.HashMap;
import java.util.Map;

import com.tibco.bw.soap.SoapEndpoint;
import com.tibco.bw.soap.SoapHttpRequest;
import com.tibco.pe.core.CallProcessActivity;
import com.tibco.pe.core.Engine;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.JobCourier;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Workflow;
import com.tibco.pe.core.hawk.GetMemoryUsageMethod;

import COM.TIBCO.hawk.ami.AmiParameterList;

public class BWHost
{
	/**
	 * Arguments: the engine's domain and name (default "DomainA" "EngineB") and the milliseconds
	 * to stay up afterwards (default 5000), so that the agent's heartbeat sees the engine.
	 */
	public static void main(String[] args) throws Exception
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("tibco.domain", args.length > 0 ? args[0] : "DomainA");
		properties.put("name", args.length > 1 ? args[1] : "EngineB");
		long stayMillis = args.length > 2 ? Long.parseLong(args[2]) : 5000L;
		Engine.start(properties);

		JobPool pool = new JobPool("JobPool1", 4);
		JobCourier courier = new JobCourier(pool);

		Workflow order = new Workflow("Processes/Order.process");
		Workflow check = new Workflow("Processes/Check.process");
		Workflow reserve = new Workflow("Processes/Reserve.process");
		Task[] orderTasks = { new Task(order, "Divide", 5), new CallProcessActivity(order, "CallCheck", check, new Task[] { new Task(check, "Divide", 2) }),
			new CallProcessActivity(order, "CallReserve", reserve, new Task[] { new Task(reserve, "Divide", 4) }) };
		courier.run(new Job(order), orderTasks);
		System.out.println("Job 1 (Order with subprocesses Check and Reserve) done");

		Workflow billing = new Workflow("Processes/Billing.process");
		courier.run(new Job(billing), new Task[] { new Task(billing, "Divide", 0) });
		System.out.println("Job 2 (Billing, failing activity) done");

		SoapEndpoint endpoint = new SoapEndpoint();
		System.out.println("SOAP answer: " + endpoint.send(new SoapHttpRequest("order-1")));
		System.out.println("SOAP answer: " + endpoint.send(new SoapHttpRequest("")));

		AmiParameterList memory = new GetMemoryUsageMethod().onInvoke(null);
		System.out.println("Hawk GetMemoryUsage: " + memory.size() + " values");

		Thread.sleep(stayMillis);
	}
}
