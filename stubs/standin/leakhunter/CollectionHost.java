// Stands in for an application with a leaking cache: one list keeps growing, one map keeps its size.
package standin.leakhunter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionHost
{
	private static List<String> sHistory;
	private static Map<Integer, String> sRecent;

	/**
	 * For the given number of seconds (30 by default), adds 20 entries a second to the history and
	 * replaces entries of the ten-entry recent map, then prints both sizes.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		long seconds = (args.length > 0) ? Long.parseLong(args[0]) : 30L;
		sHistory = new ArrayList<String>();
		sRecent = new HashMap<Integer, String>();
		for (int i = 0; i < 10; i++)
			sRecent.put(Integer.valueOf(i), "request " + i);
		long end = System.currentTimeMillis() + seconds * 1000L;
		int request = 10;
		while (System.currentTimeMillis() < end)
		{
			String entry = "request " + request;
			sHistory.add(entry);
			sRecent.put(Integer.valueOf(request % 10), entry);
			request++;
			Thread.sleep(50);
		}
		System.out.println("history " + sHistory.size() + ", recent " + sRecent.size());
	}
}
