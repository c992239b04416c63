// Stands in for a z/OS application whose methods CpuMethodTimer times: it sums square roots on the
// calling thread, so each call uses CPU time.
package standin.zos;

public class CpuHost
{
	public double compute(int count)
	{
		double sum = 0;
		for (int i = 0; i < count; i++)
			sum += Math.sqrt(i);
		return sum;
	}

	/**
	 * Args: calls, square roots a call, milliseconds to wait at the end (for the agent's harvest).
	 */
	public static void main(String[] args) throws Exception
	{
		int calls = (args.length > 0) ? Integer.parseInt(args[0]) : 5;
		int count = (args.length > 1) ? Integer.parseInt(args[1]) : 20000000;
		long linger = (args.length > 2) ? Long.parseLong(args[2]) : 3000;
		CpuHost host = new CpuHost();
		for (int i = 0; i < calls; i++)
			System.out.println("compute " + i + " = " + host.compute(count));
		Thread.sleep(linger);
	}
}
