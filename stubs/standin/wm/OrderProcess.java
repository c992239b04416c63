// Stand-in for a business process instance on the Process Engine: runs its two steps in order.
package standin.wm;

import java.util.Date;

import com.wm.data.IData;

public class OrderProcess
{
	private boolean fFinished;

	public void run(IData pipeline)
	{
		new ReceiveStep(pipeline).execute(new Date());
		new ShipStep(pipeline, this).execute(new Date());
	}

	public void finishProcess()
	{
		fFinished = true;
	}

	public boolean isFinished()
	{
		return fFinished;
	}
}
