// Stand-in for the first step of a business process on the Process Engine: it checks the order in the pipeline.
package standin.wm;

import java.util.Date;

import com.wm.app.prt.StepDef;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ReceiveStep
{
	private final StepDef sdef = new StepDef(false);
	private final IData fPipeline;

	public ReceiveStep(IData pipeline)
	{
		fPipeline = pipeline;
	}

	public void execute(Date start)
	{
		if (ValuesEmulator.get(fPipeline, "order") == null)
			throw new IllegalArgumentException("no order");
		ValuesEmulator.put(fPipeline, "received", start);
	}
}
