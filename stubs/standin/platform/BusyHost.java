// Stands in for an application on a machine watched by the platform monitor: it keeps one processor busy.
package standin.platform;

public class BusyHost
{
	/**
	 * Computes for the given number of seconds (10 by default), then prints what it computed.
	 */
	public static void main(String[] args)
	{
		long seconds = (args.length > 0) ? Long.parseLong(args[0]) : 10L;
		long end = System.currentTimeMillis() + seconds * 1000L;
		double sum = 0;
		long steps = 0;
		while (System.currentTimeMillis() < end)
		{
			for (int i = 1; i <= 100000; i++)
				sum += Math.sqrt(i);
			steps++;
		}
		System.out.println(steps + " steps, sum " + sum);
	}
}
