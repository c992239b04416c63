// Stand-in for the last step of a business process on the Process Engine: it ships the paid order and finishes the process; without the payment, the process fails.
package standin.wm;

import java.util.Date;

import com.wm.app.prt.StepDef;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ShipStep
{
	private final StepDef sdef = new StepDef(false);
	private final IData fPipeline;
	private final OrderProcess fProcess;

	public ShipStep(IData pipeline, OrderProcess process)
	{
		fPipeline = pipeline;
		fProcess = process;
	}

	public void execute(Date start)
	{
		try
		{
			invokeWrapper();
		}
		catch (RuntimeException e)
		{
			fProcess.fail();
		}
	}

	/**
	 * The work of the step; what it throws fails the step.
	 */
	public void invokeWrapper()
	{
		fProcess.input(fPipeline, "payment");
		ValuesEmulator.put(fPipeline, "shipped", ValuesEmulator.get(fPipeline, "order"));
		fProcess.finishProcess();
	}
}
