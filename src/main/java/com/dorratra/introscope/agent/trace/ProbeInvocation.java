/*
 * Runs the tracers of one probe around one call of a rewritten method. The constructor prepares an
 * InvocationData. The rewritten code may then set the object, parameters, return value and thrown
 * exception, and calls startTrace and finishTrace once each. Two thread-locals are shared by all
 * invocations on a thread. One is the stack of {factory, object} pairs that have a started trace,
 * which instance reentrancy checks against. The other is the depth of traced calls and the tracer
 * running now, which getRunningTracerComponent reads.
 */
package com.dorratra.introscope.agent.trace;

import java.util.ArrayList;
import java.util.List;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;

/**
 * One call of a rewritten method, as the rewritten code holds it. Starting allocates and starts
 * the tracer of each factory of the probe in order, leaving out a factory that is shut off or that
 * its reentrancy level excludes; finishing finishes and releases them in reverse order. When the
 * thread's outermost traced call finishes, its transaction ends (ComponentTracer.endTransaction).
 * What a tracer throws is reported and never reaches the application.
 */
public final class ProbeInvocation implements IParameterizedMethodTracer
{
	/**
	 * Per thread, the factories with a started trace and the object each traces: {factory, object}.
	 */
	private static final ThreadLocal<List<Object[]>> sActiveTraces = new ThreadLocal<List<Object[]>>()
	{
		// Each thread gets its own empty list on first use, so no locking is needed.
		protected List<Object[]> initialValue()
		{
			return new ArrayList<Object[]>();
		}
	};
	/**
	 * Each thread gets its own state, starting at depth 0 with no running tracer.
	 */
	private static final ThreadLocal<ThreadState> sThreadStates = new ThreadLocal<ThreadState>()
	{
		protected ThreadState initialValue()
		{
			return new ThreadState();
		}
	};

	/**
	 * Per thread: how many calls with a started trace it is in, and the tracer running now: the
	 * invocation it traces and its index there.
	 */
	private static final class ThreadState
	{
		/**
		 * Counts only calls with at least one allocated tracer, because startTrace takes back its
		 * increment when none was allocated.
		 */
		int fDepth;
		ProbeInvocation fRunning;
		int fIndex;
	}

	private final ProbeInformation fProbe;
	private final InvocationData fData;
	/**
	 * Stays null until startTrace, which also marks that the start has happened. A null entry is a
	 * factory that was skipped or whose tracer was not allocated.
	 */
	private ITracer[] fTracers;
	private boolean fFinished;
	/**
	 * True while this call holds one unit of the thread's depth, so finishTrace decrements only
	 * what startTrace added.
	 */
	private boolean fCounted;

	/**
	 * @param withParameters whether the rewritten code passes the parameters, return value and
	 *        thrown exception
	 */
	public ProbeInvocation(ProbeInformation probe, Object invocationObject, boolean withParameters)
	{
		fProbe = probe;
		// The array is sized from the descriptor, so each parameter index set later has a slot.
		Object[] parameters = withParameters ? new Object[countParameters(probe.getProbeIdentification().getProbeMethodDescriptor())] : null;
		fData = new InvocationData(probe, invocationObject, parameters);
	}

	/**
	 * The number of parameters in a JVM method descriptor such as "(I[JLjava/lang/String;)V".
	 */
	static int countParameters(String descriptor)
	{
		int count = 0;
		// Scanning starts after '(' and stops at ')'. Each base type counts once, '[' only adds an
		// array level, and 'L' jumps to its ';'. For "(I[JLjava/lang/String;)V" this gives I (1),
		// [J (2) and the String reference (3), so 3.
		int i = descriptor.indexOf('(') + 1;
		while (i < descriptor.length() && descriptor.charAt(i) != ')')
		{
			char c = descriptor.charAt(i);
			if (c == '[')
			{
				i++;
				continue;
			}
			if (c == 'L')
				i = descriptor.indexOf(';', i);
			count++;
			i++;
		}
		return count;
	}

	/**
	 * Only the first call starts the trace.
	 */
	public void IMethodTracer_startTrace()
	{
		if (fTracers != null)
			return;
		try
		{
			fTracers = new ITracer[fProbe.getTracerCount()];
			// The start time is taken before any tracer runs, so it is the same for all of them.
			fData.storeWallClockStartTime();
			List<Object[]> active = sActiveTraces.get();
			ThreadState state = sThreadStates.get();
			// The depth is raised before the tracers start, so a traced call a tracer makes while
			// it starts is nested inside this one.
			state.fDepth++;
			fCounted = true;
			for (int i = 0; i < fTracers.length; i++)
			{
				ITracerFactory factory = fProbe.getTracerFactory(i);
				try
				{
					// A shut-off factory, or one that instance reentrancy excludes, gets no tracer
					// for this call. Its slot stays null and the factories after it still run.
					if (factory.ITracerFactory_isShutoff() || isExcludedByReentrancy(factory, active))
						continue;
					fTracers[i] = factory.ITracerFactory_allocateTracer(i, fData);
					if (fTracers[i] == null)
						continue;
					// The pair is registered before the tracer starts, so a call on the same
					// object that the tracer itself makes is already excluded.
					active.add(new Object[] { factory, fData.getInvocationObject() });
					ProbeInvocation running = state.fRunning;
					int runningIndex = state.fIndex;
					// This invocation and index are published as the running tracer while it
					// starts, and the outer values are restored afterwards, so nested tracers do
					// not overwrite what the outer tracer sees.
					state.fRunning = this;
					state.fIndex = i;
					try
					{
						fTracers[i].ITracer_startTrace(i, fData);
					}
					finally
					{
						state.fRunning = running;
						state.fIndex = runningIndex;
					}
				}
				catch (Throwable e)
				{
					// A failure affects only this factory. If the allocation succeeded, the tracer
					// keeps its slot and its active entry, so finishTrace still finishes and
					// releases it.
					report("start", factory, e);
				}
			}
		}
		catch (Throwable e)
		{
			// This catches failures outside the per-factory loop, so nothing escapes into the
			// traced application.
			AgentShim.handleError("Trace of " + fProbe.getProbeIdentification() + " could not start", e); // $NON-NLS-1$
		}
		finally
		{
			// a call in which no tracer started is no traced call
			if (fCounted && isEmpty(fTracers))
			{
				// Clearing fCounted stops finishTrace from decrementing a depth this call no
				// longer holds.
				fCounted = false;
				sThreadStates.get().fDepth--;
			}
		}
	}

	private static boolean isEmpty(ITracer[] tracers)
	{
		// A null array, from a start that failed before allocation, counts as empty.
		for (int i = 0; tracers != null && i < tracers.length; i++)
		{
			if (tracers[i] != null)
				return false;
		}
		return true;
	}

	/**
	 * Whether the calling thread is in a call whose trace started (a tracer of it ran).
	 */
	public static boolean isInTracedCall()
	{
		return sThreadStates.get().fDepth > 0;
	}

	/**
	 * The component of the tracer that runs now on the calling thread: the component name it gave
	 * the call, else the resource of its metric name; null outside a tracer.
	 */
	public static String getRunningTracerComponent()
	{
		ThreadState state = sThreadStates.get();
		if (state.fRunning == null)
			return null;
		// The component is read at the running tracer's own index. For example, if tracer 1 gave
		// no component name and its factory is an ATracerFactory, that factory's formatted
		// resource is used. Any other factory type yields null.
		InvocationData data = state.fRunning.fData;
		ITracerFactory factory = state.fRunning.fProbe.getTracerFactory(state.fIndex);
		String component = data.getComponentNameAt(state.fIndex);
		if (component == null && factory instanceof ATracerFactory)
			component = ((ATracerFactory) factory).formatParameterizedResource(data);
		return component;
	}

	private boolean isExcludedByReentrancy(ITracerFactory factory, List<Object[]> active)
	{
		// Only kInstance looks for nesting. Any other level never excludes.
		if (factory.ITracerFactory_getReentrancyLevel() != ReentrancyLevel.kInstance)
			return false;
		for (Object[] trace : active)
		{
			// Both parts are compared by identity. Two null objects, as in static calls, also
			// match.
			if (trace[0] == factory && trace[1] == fData.getInvocationObject())
				return true;
		}
		return false;
	}

	/**
	 * Only the first call after the start finishes the trace.
	 */
	public void IMethodTracer_finishTrace()
	{
		// A finish before any start, or a second finish, does nothing.
		if (fTracers == null || fFinished)
			return;
		// The flag is set before any tracer runs, so a finish that re-enters during a tracer's
		// finish returns at once.
		fFinished = true;
		try
		{
			fData.storeWallClockFinishTime();
			List<Object[]> active = sActiveTraces.get();
			ThreadState state = sThreadStates.get();
			// Tracers finish in reverse start order, so the last started finishes first, like
			// nested calls.
			for (int i = fTracers.length - 1; i >= 0; i--)
			{
				if (fTracers[i] == null)
					continue;
				ITracerFactory factory = fProbe.getTracerFactory(i);
				ProbeInvocation running = state.fRunning;
				int runningIndex = state.fIndex;
				// The running tracer is published for the finish in the same way as for the start,
				// and restored even if the tracer throws.
				state.fRunning = this;
				state.fIndex = i;
				try
				{
					fTracers[i].ITracer_finishTrace(i, fData);
				}
				catch (Throwable e)
				{
					report("finish", factory, e);
				}
				finally
				{
					state.fRunning = running;
					state.fIndex = runningIndex;
				}
				try
				{
					// A tracer is released even when its finish threw, so the factory gets back
					// every tracer it allocated.
					factory.ITracerFactory_releaseTracer(i, fTracers[i]);
				}
				catch (Throwable e)
				{
					report("release", factory, e);
				}
				// Removes the newest entry of this factory only, matching it by factory and not by
				// object. The stack therefore unwinds in last-in, first-out order.
				for (int j = active.size() - 1; j >= 0; j--)
				{
					if (active.get(j)[0] == factory)
					{
						active.remove(j);
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			AgentShim.handleError("Trace of " + fProbe.getProbeIdentification() + " could not finish", e); // $NON-NLS-1$
		}
		finally
		{
			// The depth comes back to zero only when the thread's outermost counted call finishes.
			// For example, at depth 2 the inner finish leaves 1 and the outer finish leaves 0,
			// which then ends the transaction.
			if (fCounted && --sThreadStates.get().fDepth == 0)
				endTransaction();
		}
	}

	/**
	 * The thread's outermost traced call ended, and with it its transaction.
	 */
	private void endTransaction()
	{
		try
		{
			AgentShim.getAgent().IAgent_getComponentTracer().endTransaction();
		}
		catch (AgentNotAvailableException e)
		{
		}
		catch (Throwable e)
		{
			AgentShim.handleError("The transaction of " + fProbe.getProbeIdentification() + " could not end", e); // $NON-NLS-1$
		}
	}

	private void report(String step, ITracerFactory factory, Throwable e)
	{
		AgentShim.handleError("Tracer " + factory.getClass().getName() + " failed to " + step + " its trace of " // $NON-NLS-1$
			+ fProbe.getProbeIdentification(), e);
	}

	public void IMethodTracer_setInvocationObject(Object invocationObject)
	{
		fData.setInvocationObject(invocationObject);
	}

	public void IParameterizedMethodTracer_setParameter(int index, boolean value)
	{
		setParameter(index, Boolean.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, byte value)
	{
		setParameter(index, Byte.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, char value)
	{
		setParameter(index, Character.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, short value)
	{
		setParameter(index, Short.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, int value)
	{
		setParameter(index, Integer.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, long value)
	{
		setParameter(index, Long.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, float value)
	{
		setParameter(index, Float.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, double value)
	{
		setParameter(index, Double.valueOf(value));
	}

	public void IParameterizedMethodTracer_setParameter(int index, Object value)
	{
		setParameter(index, value);
	}

	private void setParameter(int index, Object value)
	{
		// An index outside the parameter array is dropped rather than thrown into the application.
		if (index >= 0 && index < fData.getInvocationParameterCount())
			fData.setInvocationParameter(index, value);
	}

	public void IParameterizedMethodTracer_setReturnValue(boolean value)
	{
		fData.setInvocationReturnValue(Boolean.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(byte value)
	{
		fData.setInvocationReturnValue(Byte.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(char value)
	{
		fData.setInvocationReturnValue(Character.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(short value)
	{
		fData.setInvocationReturnValue(Short.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(int value)
	{
		fData.setInvocationReturnValue(Integer.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(long value)
	{
		fData.setInvocationReturnValue(Long.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(float value)
	{
		fData.setInvocationReturnValue(Float.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(double value)
	{
		fData.setInvocationReturnValue(Double.valueOf(value));
	}

	public void IParameterizedMethodTracer_setReturnValue(Object value)
	{
		fData.setInvocationReturnValue(value);
	}

	/**
	 * An object that is not a Throwable is not kept.
	 */
	public void IParameterizedMethodTracer_setThrownException(Object thrown)
	{
		if (thrown instanceof Throwable)
			fData.setInvocationThrownException((Throwable) thrown);
	}
}
