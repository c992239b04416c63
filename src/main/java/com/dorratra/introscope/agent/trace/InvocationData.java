/*
 * Carries one traced call from start to finish. It holds the probe, target, arguments, outcome and
 * timings, set through package-private setters, plus slots the probe's tracers write and read. The
 * per-tracer arrays are sized by the probe's tracer count and indexed by tracerIndex. The
 * component-name array exists from construction; the app-map, cursor and counter arrays are made
 * on first set, so their getters return 0 or null before that. Named values live in a map made on
 * first put, and nothing here is synchronized.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * What the tracers of a probe know about one call: the probe, the object called (null for a static
 * method, and for a constructor until it has finished), the parameters and the return value or
 * thrown exception where the probe passes them, its wall-clock times, and what the tracers leave
 * for each other: named values and a component name per tracer.
 */
public final class InvocationData implements IStackElement
{
	private final ProbeInformation fProbeInformation;
	private final Object[] fParameters;
	/**
	 * One slot per tracer of the probe; its length also sizes the arrays made on first set.
	 */
	private final String[] fComponentNames;
	private Object fInvocationObject;
	private Object fReturnValue;
	private Throwable fThrownException;
	private long fWallClockStartTime;
	private long fWallClockFinishTime;
	/**
	 * Made on the first put, so calls whose tracers share no values allocate no map.
	 */
	private Map<String, Object> fValues;
	private IInvocationDataParameterCallback fParameterCallback;
	private IIntegerFluctuatingCounterDataAccumulator[] fCounters;
	// a tracer's CPU start time and the component a metric tracer put on the blame stack
	private long fCPUStartTime;
	private String fComponentName;
	// the request parameters a servlet tracer loaded for this call (ServletParameterLoader keys)
	private Map fServletParameterMap;
	// what each app-map tracer's start did (bit flags), and which tracer decided the sampling
	private int[] fAppMapStates;
	/**
	 * -1 means no tracer has decided the sampling yet.
	 */
	private int fSamplingTracer = -1;
	// the transaction element each hc2 tracer's call started in
	private ITransactionElement[] fStartCursors;

	/**
	 * @param parameters the call's parameters, or null where the probe does not pass them
	 */
	InvocationData(ProbeInformation probeInformation, Object invocationObject, Object[] parameters)
	{
		fProbeInformation = probeInformation;
		fInvocationObject = invocationObject;
		fParameters = parameters;
		// The tracer count fixes the slots; a tracerIndex outside 0 to count-1 throws
		// ArrayIndexOutOfBoundsException.
		fComponentNames = new String[probeInformation.getTracerCount()];
	}

	public ProbeInformation getProbeInformation()
	{
		return fProbeInformation;
	}

	public Object getInvocationObject()
	{
		return fInvocationObject;
	}

	/**
	 * Package-private: once a constructor has finished, this makes the new object visible to the
	 * tracers that finish the call.
	 */
	void setInvocationObject(Object invocationObject)
	{
		fInvocationObject = invocationObject;
	}

	public boolean hasInvocationParametersAvailable()
	{
		return fParameters != null;
	}

	/**
	 * The number of parameters; 0 where the probe does not pass them.
	 */
	public int getInvocationParameterCount()
	{
		return (fParameters == null) ? 0 : fParameters.length;
	}

	/**
	 * The parameter at index (from 0), primitives boxed; null where the probe does not pass
	 * parameters.
	 */
	public Object getInvocationParameterAsObject(int index)
	{
		// No bounds check: an index at or past the parameter count throws.
		return (fParameters == null) ? null : fParameters[index];
	}

	void setInvocationParameter(int index, Object value)
	{
		// Precondition: the probe passes parameters; otherwise fParameters is null.
		fParameters[index] = value;
	}

	/**
	 * The value returned, primitives boxed; null for void methods, after an exception, and where
	 * the probe does not pass it.
	 */
	public Object getInvocationReturnValueAsObject()
	{
		return fReturnValue;
	}

	void setInvocationReturnValue(Object value)
	{
		fReturnValue = value;
	}

	// a tracer replaces the return value that later tracers of the call see
	public void IParameterizedMethodTracer_setReturnValue(Object value)
	{
		fReturnValue = value;
	}

	public boolean hasInvocationThrownException()
	{
		return fThrownException != null;
	}

	public Throwable getInvocationThrownException()
	{
		return fThrownException;
	}

	void setInvocationThrownException(Throwable thrown)
	{
		fThrownException = thrown;
	}

	/**
	 * Sets the start time to now; the agent does so before the tracers start.
	 */
	public void storeWallClockStartTime()
	{
		fWallClockStartTime = System.currentTimeMillis();
	}

	void storeWallClockFinishTime()
	{
		// From this call on, the elapsed time is fixed instead of growing with the clock.
		fWallClockFinishTime = System.currentTimeMillis();
	}

	public long getWallClockStartTime()
	{
		return fWallClockStartTime;
	}

	/**
	 * The time the call finished; 0 before that.
	 */
	public long getWallClockFinishTime()
	{
		return fWallClockFinishTime;
	}

	/**
	 * Milliseconds from start to finish, or to now while the call runs.
	 */
	public long getWallClockElapsedTime()
	{
		// 0 marks "not finished": a call started at 1000 and asked at 1250 while it runs gives
		// 250, and once it finishes at 1300 it stays at 300.
		long finish = (fWallClockFinishTime == 0) ? System.currentTimeMillis() : fWallClockFinishTime;
		return finish - fWallClockStartTime;
	}

	public int getWallClockElapsedTimeAsInt()
	{
		// Clamped, not wrapped: a call longer than Integer.MAX_VALUE ms (about 24.8 days) reports
		// that maximum instead of a negative number.
		return (int) Math.min(getWallClockElapsedTime(), Integer.MAX_VALUE);
	}

	public void setCPUStartTime(long time)
	{
		fCPUStartTime = time;
	}

	public long getCPUStartTime()
	{
		return fCPUStartTime;
	}

	public void setComponentName(String name)
	{
		fComponentName = name;
	}

	/**
	 * The component a metric tracer of this call put on the blame stack, or null.
	 */
	public String getComponentName()
	{
		return fComponentName;
	}

	/**
	 * The component name the first of the probe's tracers set for this call, or null.
	 */
	public String getOriginalComponentName()
	{
		// The scan goes by tracer index, so "first" means the lowest index that has a name, not
		// the one set earliest; with names at indexes 2 and 0, index 0's is returned.
		for (int i = 0; i < fComponentNames.length; i++)
			if (fComponentNames[i] != null)
				return fComponentNames[i];
		return null;
	}

	/**
	 * A value a tracer left under key for this call, or null.
	 */
	public Object get(String key)
	{
		// Also null when the key was stored with a null value.
		return (fValues == null) ? null : fValues.get(key);
	}

	/**
	 * The blame stack of the calling thread. Each thread has one from its first use, so create
	 * changes nothing.
	 */
	public IBlameStack getStack(ComponentTracer tracer, boolean create)
	{
		return tracer.getStack();
	}

	public void put(String key, Object value)
	{
		// A duplicate key overwrites the earlier value.
		if (fValues == null)
			fValues = new HashMap<String, Object>();
		fValues.put(key, value);
	}

	public boolean hasServletSupport()
	{
		// True once a servlet tracer has set a parameter map for this call.
		return fServletParameterMap != null;
	}

	public Map getServletParameterMap()
	{
		return fServletParameterMap;
	}

	public void setServletParameterMap(Map parameters)
	{
		fServletParameterMap = parameters;
	}

	/**
	 * The component name the tracer at tracerIndex set for this call, or null.
	 */
	public String getComponentNameAt(int tracerIndex)
	{
		// This array always exists, so only an out-of-range index throws.
		return fComponentNames[tracerIndex];
	}

	public void setComponentNameAt(String name, int tracerIndex)
	{
		fComponentNames[tracerIndex] = name;
	}

	public int getAppMapTransactionalStateAt(int tracerIndex)
	{
		// 0 until a tracer sets a state, the same as a state with no flags set.
		return (fAppMapStates == null) ? 0 : fAppMapStates[tracerIndex];
	}

	public void setAppMapTransactionalStateAt(int state, int tracerIndex)
	{
		// Made on the first set with one slot per tracer; the other slots stay 0.
		if (fAppMapStates == null)
			fAppMapStates = new int[fComponentNames.length];
		fAppMapStates[tracerIndex] = state;
	}

	/**
	 * @return the index of the tracer that decided the app-map sampling for this call, -1 if none
	 */
	public int getSamplingTracer()
	{
		return fSamplingTracer;
	}

	public void setSamplingTracer(int tracerIndex)
	{
		fSamplingTracer = tracerIndex;
	}

	public void setStartCursorAt(ITransactionElement element, int tracerIndex)
	{
		if (fStartCursors == null)
			fStartCursors = new ITransactionElement[fComponentNames.length];
		fStartCursors[tracerIndex] = element;
	}

	/**
	 * @return null if the tracer set none
	 */
	public ITransactionElement getStartCursorAt(int tracerIndex)
	{
		return (fStartCursors == null) ? null : fStartCursors[tracerIndex];
	}

	// a concurrent-invocations counter per tracer, for the tracer's finish
	public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int tracerIndex)
	{
		return (fCounters == null) ? null : fCounters[tracerIndex];
	}

	public void setCounterAt(IIntegerFluctuatingCounterDataAccumulator counter, int tracerIndex)
	{
		if (fCounters == null)
			fCounters = new IIntegerFluctuatingCounterDataAccumulator[fComponentNames.length];
		fCounters[tracerIndex] = counter;
	}

	public boolean isParameterCallbackInitialized()
	{
		// True once setParameterCallback has been given a non-null callback.
		return fParameterCallback != null;
	}

	public void setParameterCallback(IInvocationDataParameterCallback callback)
	{
		fParameterCallback = callback;
	}

	/**
	 * The callback that adds the call's parameters, or null.
	 */
	public IInvocationDataParameterCallback getParameterCallback()
	{
		return fParameterCallback;
	}
}
