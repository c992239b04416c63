// Stand-in for a class of the bootstrap class path (put there with -Xbootclasspath/a) that a
// directive names with InstrumentBootstrapClass: a counter of the requests a server has taken.
package standin.autoprobe;

/**
 * Counts requests; getCount is the getter the metric name in the directive reads.
 */
public class BootCounter
{
	private int fCount;

	public synchronized void count()
	{
		fCount++;
	}

	public synchronized int getCount()
	{
		return fCount;
	}
}
