// Stand-in for a business process instance on the Process Engine: one per order; it waits, suspended, for the order's payment, then runs its two steps in order, handing the first one's output pipeline on to the second; a failing step ends the process as failed.
package standin.wm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.wm.app.prt.PRTConstants;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class OrderProcess
{
	private static final ProcessModel kModel = new ProcessModel("OrderProcess", "1");
	private static final Map<String, OrderProcess> sInstances = new HashMap<String, OrderProcess>();

	private final String fOrder;
	private final IData fPipeline;
	private String fStatus = "NEW";
	private boolean fFinished;

	private OrderProcess(String order, IData pipeline)
	{
		fOrder = order;
		fPipeline = pipeline;
	}

	/**
	 * Starts the process of the order in the pipeline: it runs at once if the pipeline holds the
	 * payment, else it is suspended until pay().
	 */
	public static synchronized OrderProcess start(IData pipeline)
	{
		OrderProcess process = new OrderProcess(ValuesEmulator.getString(pipeline, "order"), pipeline);
		sInstances.put(process.fOrder, process);
		if (ValuesEmulator.get(pipeline, "payment") == null)
			process.changeStatus(action("SUSPEND"), process.fOrder, kModel);
		else
			process.run();
		return process;
	}

	public static synchronized OrderProcess find(String order)
	{
		return sInstances.get(order);
	}

	/**
	 * The payment for a suspended process: it resumes and runs.
	 */
	public void pay(Object payment)
	{
		if (!"SUSPEND".equals(fStatus))
			throw new IllegalStateException("order " + fOrder + " is " + fStatus);
		ValuesEmulator.put(fPipeline, "payment", payment);
		changeStatus(action("RESUME"), fOrder, kModel);
		run();
	}

	private static Integer action(String name)
	{
		return Integer.valueOf(Arrays.asList(PRTConstants.INST_ACTION).indexOf(name));
	}

	public void changeStatus(Integer action, String instanceId, ProcessModel model)
	{
		fStatus = PRTConstants.INST_ACTION[action.intValue()];
	}

	private void run()
	{
		new ReceiveStep(fPipeline, this).execute(new Date());
		if (!fFinished)
			transition(fOrder, kModel, "Receive", new Date(), new Transition("Ship"), fPipeline);
	}

	/**
	 * Hands the output pipeline of the step that ran on to the step the transition leads to, which
	 * then runs on it.
	 */
	public void transition(String instanceId, ProcessModel model, String stepId, Date finished, Transition transition, IData pipeline)
	{
		new ShipStep(pipeline, this).execute(new Date());
	}

	/**
	 * The value a step takes from the process pipeline; a step cannot run without it.
	 */
	public Object input(IData pipeline, String key)
	{
		Object value = ValuesEmulator.get(pipeline, key);
		if (value == null)
			throw new IllegalArgumentException("order " + fOrder + ": no " + key);
		return value;
	}

	public void finishProcess()
	{
		fFinished = true;
		fStatus = "DONE";
	}

	/**
	 * A step failed: the process ends, failed.
	 */
	public void fail()
	{
		finishProcess();
		fStatus = "FAIL";
	}

	public boolean isFinished()
	{
		return fFinished;
	}

	public String getStatus()
	{
		return fStatus;
	}
}
