package com.dorratra.util.adt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class AdtTest
{
	@Test
	public void weakIdentityMapComparesByIdentityAndDropsCollectedKeys() throws InterruptedException
	{
		WeakIdentityHashMap map = new WeakIdentityHashMap();
		String key = new String("k");
		map.put(key, "v");
		assertNull(map.get(new String("k")));
		assertEquals("v", map.get(key));

		key = null;
		for (int i = 0; i < 50 && !map.entrySet().isEmpty(); i++)
		{
			System.gc();
			Thread.sleep(20);
		}
		assertTrue(map.entrySet().isEmpty());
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
		assertNull(map.putAged("untouched", Boolean.TRUE));
		map.putAged("touched", Boolean.TRUE);
		map.startAging(heartbeat, 400L, 10L);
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
