/*
 * Covers three collections. WeakIdentityHashMap looks keys up by identity and forgets keys once
 * they are collected. WeakHashSet is filled by eight threads while the main thread iterates it.
 * ConcurrentAgingThreadLocalHashMap, aged by an IntervalHeartbeat on a daemon thread, drops an
 * entry left unread while keeping one read every 20 ms.
 */
package com.dorratra.util.adt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class AdtTest
{
	@Test
	public void weakIdentityMapComparesByIdentityAndDropsCollectedKeys() throws InterruptedException
	{
		WeakIdentityHashMap map = new WeakIdentityHashMap();
		// new String makes a distinct object, so the equal but not identical key passed to get
		// misses.
		String key = new String("k");
		map.put(key, "v");
		assertNull(map.get(new String("k")));
		assertEquals("v", map.get(key));

		key = null;
		// System.gc is only a request, so the loop polls up to 50 times with 20 ms between tries,
		// about one second, until the entry is gone.
		for (int i = 0; i < 50 && !map.entrySet().isEmpty(); i++)
		{
			System.gc();
			Thread.sleep(20);
		}
		assertTrue(map.entrySet().isEmpty());
	}

	@Test
	public void weakSetTakesEachThreadsElementsWhileAnotherIterates() throws InterruptedException
	{
		WeakHashSet set = new WeakHashSet();
		// There are 8 × 2000 = 16000 elements, and thread t adds only the slice from t × 2000 to t
		// × 2000 + 1999. No element is added twice, so the expected size is exactly 16000.
		Object[] elements = new Object[8 * 2000];
		for (int i = 0; i < elements.length; i++)
			elements[i] = new Object();
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 8; t++)
		{
			int first = t * 2000;
			threads.add(new Thread(() -> {
				for (int i = first; i < first + 2000; i++)
					set.add(elements[i]);
			}));
		}
		threads.forEach(Thread::start);
		// Iteration keeps running until every adding thread has finished, so it overlaps the
		// concurrent adds.
		while (threads.stream().anyMatch(Thread::isAlive))
		{
			for (Iterator it = set.iterator(); it.hasNext();)
				it.next();
		}
		// the elements stay referenced until the set has been counted
		int size = set.size();
		assertEquals(elements.length, size);
	}

	@Test
	public void agingMapDropsOnlyEntriesLeftUntouched() throws InterruptedException
	{
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("AdtTest");
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("aging", r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}, feedback, null);
		heartbeat.start();
		ConcurrentAgingThreadLocalHashMap<String, Boolean> map = new ConcurrentAgingThreadLocalHashMap<String, Boolean>(feedback, false);
		// putAged returns the previous value, so null confirms a fresh key; the final putAged
		// relies on the same rule.
		assertNull(map.putAged("untouched", Boolean.TRUE));
		map.putAged("touched", Boolean.TRUE);
		map.startAging(heartbeat, 400L, 10L);
		// The loop runs for one second and reads "touched" every 20 ms.
		long end = System.currentTimeMillis() + 1000L;
		while (System.currentTimeMillis() < end)
		{
			// each lookup counts as a touch
			assertTrue(map.containsKey("touched"));
			Thread.sleep(20);
		}
		assertTrue(map.containsKey("touched"));
		// null: the key had been dropped
		assertNull(map.putAged("untouched", Boolean.TRUE));
	}
}
