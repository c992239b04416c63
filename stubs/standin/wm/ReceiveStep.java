// Stand-in for the first step of a business process on the Process Engine: it takes the order from the pipeline; if it cannot, the process fails.
package standin.wm;

import java.util.Date;

import com.wm.app.prt.StepDef;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ReceiveStep
{
	private final StepDef sdef = new StepDef(false);
	private final IData fPipeline;
	private final OrderProcess fProcess;

	public ReceiveStep(IData pipeline, OrderProcess process)
	{
		fPipeline = pipeline;
		fProcess = process;
	}

	public void execute(Date start)
	{
		try
		{
			invokeWrapper(start);
		}
		catch (RuntimeException e)
		{
			fProcess.fail();
		}
	}

	/**
	 * The work of the step; what it throws fails the step.
	 */
	public void invokeWrapper(Date start)
	{
		fProcess.input(fPipeline, "order");
		ValuesEmulator.put(fPipeline, "received", start);
	}
}
