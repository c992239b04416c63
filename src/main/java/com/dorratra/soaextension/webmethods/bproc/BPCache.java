package com.dorratra.soaextension.webmethods.bproc;

import java.util.HashMap;
import java.util.Map;

/**
 * The business-process state of the calling thread, shared by the step tracers: a map of start
 * times and other values by key, the current step, the process and the step flags.
 */
public class BPCache
{
	/** The key of the pipeline map, the same in the cache as in the pipeline. */
	private static final String kPipelineMapKey = "com_dorratra_wm_pmap";

	private static final ThreadLocal<BPCache> sCache = new ThreadLocal<BPCache>()
	{
		protected BPCache initialValue()
		{
			return new BPCache();
		}
	};

	private final Map<Object, Object> fValues = new HashMap<Object, Object>();
	private String fStepId;
	private String fOriStepId = "";
	private String fProcessName;
	private boolean fIntermediateStep;
	private boolean fSrcIntermediate;
	private boolean fSpEnd;
	private Boolean fProcessStarted = Boolean.TRUE;
	private boolean fProcessComplete;
	private Long fProcessStartTime;

	private BPCache()
	{
	}

	private static BPCache cache()
	{
		return sCache.get();
	}

	public static Object get(String key)
	{
		return cache().fValues.get(key);
	}

	public static void put(String key, long value)
	{
		cache().fValues.put(key, Long.valueOf(value));
	}

	public static void put(String key, Long value)
	{
		cache().fValues.put(key, value);
	}

	public static void put(String key, HashMap<String, Long> value)
	{
		cache().fValues.put(key, value);
	}

	/**
	 * Removes the value under the key; given a value instead (the pipeline map), removes its entry.
	 */
	public static void remove(Object key)
	{
		Map<Object, Object> values = cache().fValues;
		if (values.remove(key) == null)
			values.values().remove(key);
	}

	public static String getStepsId()
	{
		return cache().fStepId;
	}

	public static void setStepId(String stepId)
	{
		cache().fStepId = stepId;
	}

	/**
	 * The step id as the engine gave it, with any prefix; "" until a step is seen.
	 */
	public static String getOriStepID()
	{
		return cache().fOriStepId;
	}

	public static void setOriStepID(String stepId)
	{
		cache().fOriStepId = stepId;
	}

	public static String getProcessName()
	{
		return cache().fProcessName;
	}

	public static void setProcessName(String processName)
	{
		cache().fProcessName = processName;
	}

	public static Object getPipelineMap()
	{
		return get(kPipelineMapKey);
	}

	public static void setPipelineMap(Object pipelineMap)
	{
		cache().fValues.put(kPipelineMapKey, pipelineMap);
	}

	public static boolean isIntermediateStep()
	{
		return cache().fIntermediateStep;
	}

	public static void setIntermediateStep(boolean intermediate)
	{
		cache().fIntermediateStep = intermediate;
	}

	public static boolean isSrcIntermediate()
	{
		return cache().fSrcIntermediate;
	}

	public static void setSrcIntermediate(boolean intermediate)
	{
		cache().fSrcIntermediate = intermediate;
	}

	public static boolean isSpEnd()
	{
		return cache().fSpEnd;
	}

	public static void setSpEnd(boolean end)
	{
		cache().fSpEnd = end;
	}

	/**
	 * Whether the current step has a start time in the cache.
	 */
	public static boolean isRunStep()
	{
		String stepId = getStepsId();
		return stepId != null && get(stepId) != null;
	}

	/**
	 * Whether the next step on this thread is the first of a process: true for the thread's first
	 * step and again once a finished process was posted (setProcessComplete(false)).
	 */
	public static Boolean isProcessStarted()
	{
		return cache().fProcessStarted;
	}

	public static void setProcessStarted(boolean started)
	{
		cache().fProcessStarted = Boolean.valueOf(started);
	}

	public static boolean isProcessComplete()
	{
		return cache().fProcessComplete;
	}

	/**
	 * Clearing the flag ends the process: its start times and pipeline map leave the cache, and the
	 * next step on this thread starts a new one.
	 */
	public static void setProcessComplete(boolean complete)
	{
		cache().fProcessComplete = complete;
		if (!complete)
		{
			cache().fValues.clear();
			cache().fProcessStarted = Boolean.TRUE;
		}
	}

	public static Long getProcessStartTime()
	{
		return cache().fProcessStartTime;
	}

	public static void setProcessStartTime(long startTime)
	{
		cache().fProcessStartTime = Long.valueOf(startTime);
	}
}
