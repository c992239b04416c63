/*
 * Each thread gets its own BlameStack through a ThreadLocal. Tracers call addComponent to push a
 * Frame and removeComponent to pop it; in between, errors, exceptions and extra parameters land on
 * the top frame. While the dynamic filter is present, each pop builds TransactionComponentData,
 * hangs every ended call under its parent and reports the tree once the root pops. Every non-empty
 * stack sits in the shared fActiveStacks, so the heartbeat's countStalls can walk all threads'
 * frames under each stack's lock. One error snapshot per transaction waits until endTransaction,
 * or an untraced flagError, sends it.
 */
package com.dorratra.introscope.agent.blame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInvocation;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.AppMapStack;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Keeps each thread's blame stack: the components (blame points) the thread is in, outermost
 * first, with when each started, its parameters and whether an error was noted in it. When the
 * outermost component ends, the transaction it made is offered to the transaction trace
 * controller. On the agent's heartbeat it counts, for each component that asked for it, the calls
 * running longer than the stall threshold.
 */
public class ComponentTracer
{
	/** false selects the hc2 versions of the tracers that have two. */
	public static final String kOldModeProperty = "introscope.agent.oldMode";
	/**
	 * Both settings are read as positive whole seconds: the threshold is how old a call must be to
	 * count as stalled, and the resolution is the interval of the heartbeat check.
	 */
	public static final String kStallThresholdProperty = "introscope.agent.stalls.thresholdseconds";
	public static final String kStallResolutionProperty = "introscope.agent.stalls.resolutionseconds";
	public static final String kTraceTypeParameter = "Trace Type";
	public static final String kErrorSnapshotTraceType = "ErrorSnapshot";
	public static final String kErrorMessageParameter = "Error Message";
	public static final String kCorrelationIdParameter = "CorID";

	/**
	 * Passed as the fallbacks to safeGetPositiveIntProperty.
	 */
	private static final int kDefaultStallThresholdSeconds = 30;
	private static final int kDefaultStallResolutionSeconds = 10;
	private static final String kUnknownComponent = "Unknown Component";
	/**
	 * Prefix of default-backend component names; host h and port 80 give Backends|h_80.
	 */
	private static final String kBackendsPrefix = "Backends|";
	// the app-map sampling: of each interval transactions one is mapped (the profile's
	// introscope.agent.appmap.sampling.interval, 1 = all)
	private static final String kAppMapSamplingIntervalProperty = "introscope.agent.appmap.sampling.interval";

	/**
	 * Static, so every ComponentTracer shares one cross-process record per thread; initialValue
	 * gives each thread a fresh record on its first get.
	 */
	private static final ThreadLocal<SharedCrossProcessData> sCrossProcessData = new ThreadLocal<SharedCrossProcessData>()
	{
		protected SharedCrossProcessData initialValue()
		{
			return new SharedCrossProcessData();
		}
	};

	private final TransactionTraceController fTransactionTraceController;
	private final BlameStackFeatureAdministrator fFeatureAdministrator;
	private final boolean fOldMode;
	private final long fStallThresholdMillis;
	/** The stacks not empty now, for the stall check. */
	private final Set<BlameStack> fActiveStacks = Collections.newSetFromMap(new ConcurrentHashMap<BlameStack, Boolean>());
	/**
	 * Stall counters by component name. A concurrent map, so a registration made during a stall
	 * check does not break the iteration over it.
	 */
	private final Map<String, IIntegerFluctuatingCounterDataAccumulator> fStallCounters = new ConcurrentHashMap<String, IIntegerFluctuatingCounterDataAccumulator>();
	/**
	 * Per instance, unlike sCrossProcessData: each thread's stack for this tracer, empty on first
	 * use.
	 */
	private final ThreadLocal<BlameStack> fStacks = new ThreadLocal<BlameStack>()
	{
		protected BlameStack initialValue()
		{
			return new BlameStack();
		}
	};
	private final int fAppMapSamplingInterval;
	/**
	 * A single count shared by all threads, so the sampling spreads over every thread's
	 * transactions together.
	 */
	private final AtomicLong fAppMapTransactions = new AtomicLong();
	/**
	 * A one-element array, so the flag is changed in place without calling ThreadLocal.set.
	 */
	private final ThreadLocal<boolean[]> fSamplingSkipFlags = new ThreadLocal<boolean[]>()
	{
		protected boolean[] initialValue()
		{
			return new boolean[1];
		}
	};

	public ComponentTracer(IAgent agent, TransactionTraceController transactionTraceController)
	{
		fTransactionTraceController = transactionTraceController;
		fFeatureAdministrator = agent.getBlameStackFeatureAdministrator();
		// When the profile does not set the property, the tracers run in old mode.
		fOldMode = agent.IAgent_getIndexedProperties().getBooleanProperty(kOldModeProperty, true);
		// A configured 0 or negative interval becomes 1, which maps every transaction; it also
		// keeps checkSamplingCounter from taking a modulo by zero.
		fAppMapSamplingInterval = Math.max(1, agent.IAgent_getIndexedProperties().getIntProperty(kAppMapSamplingIntervalProperty, 1));
		// Converts seconds to milliseconds; the 1000L makes the product a long, so 30 seconds
		// become 30000 ms.
		fStallThresholdMillis = 1000L * agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(kStallThresholdProperty,
			kDefaultStallThresholdSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		int resolution = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(kStallResolutionProperty,
			kDefaultStallResolutionSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		// countStalls runs on the agent's shared heartbeat, with the resolution passed in
		// milliseconds (10000 by default).
		agent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable()
		{
			public void ITimestampedRunnable_execute(long nowInMillis)
			{
				countStalls(nowInMillis);
			}
		}, "Stall Check", true, resolution * 1000L, false); // $NON-NLS-1$
	}

	/**
	 * The cross-process data of the calling thread.
	 */
	public static SharedCrossProcessData staticGetCrossProcessDataCache()
	{
		// Each thread gets its own record, created on the first call from that thread.
		return sCrossProcessData.get();
	}

	public SharedCrossProcessData getCrossProcessDataCache()
	{
		return staticGetCrossProcessDataCache();
	}

	/**
	 * Whether the tracers run in their first version rather than the hc2 one: the profile's
	 * introscope.agent.oldMode, true by default.
	 */
	public boolean isAgentOldMode()
	{
		return fOldMode;
	}

	// the app-map components of the thread's transaction, one stack per app-map stack type
	public void addMapComponent(IBlameStack stack, IStackType type, String component, Map parameters)
	{
		// When there is no app-map stack for the type, the call does nothing.
		IAppMapStack mapStack = AppMapService.getStack(type);
		if (mapStack != null)
			mapStack.directAddMapComponent(component, parameters);
	}

	/**
	 * Ends the component: its edge from the component it was added under goes to the app map.
	 */
	public void removeMapComponent(IBlameStack stack, IStackType type, String component, IComponentParameterCallback callback)
	{
		IAppMapStack mapStack = AppMapService.getStack(type);
		if (mapStack != null)
			mapStack.directRemoveMapComponent(component, callback, null);
	}

	/**
	 * Takes the component off without reporting it (a start that could not finish).
	 */
	public void popMapComponent(IBlameStack stack, IStackType type, String component)
	{
		IAppMapStack mapStack = AppMapService.getStack(type);
		// Only an AppMapStack can pop a named component; other kinds of stack are left as they
		// are.
		if (mapStack instanceof AppMapStack)
			((AppMapStack) mapStack).pop(component);
	}

	/**
	 * Whether the component on top of the app-map stack is this one (a backend calling itself).
	 */
	public boolean peekLastMapComponentWasMe(IBlameStack stack, IStackType type, String component)
	{
		IAppMapStack mapStack = AppMapService.getStack(type);
		// False when the type has no AppMapStack.
		return (mapStack instanceof AppMapStack)
			&& ((AppMapStack) mapStack).isTop(component);
	}

	/**
	 * Whether the thread's transaction is left out of the app map by the sampling.
	 */
	public boolean getSamplingSkipFlag(IBlameStack stack)
	{
		return fSamplingSkipFlags.get()[0];
	}

	public void setSamplingSkipFlag(IBlameStack stack, boolean skip)
	{
		fSamplingSkipFlags.get()[0] = skip;
	}

	/**
	 * Makes the tracer the one that decides the sampling of the call, unless one already is.
	 * @return whether it became so
	 */
	public boolean setSamplingTracer(InvocationData data, int tracerIndex)
	{
		// -1 marks a call with no sampling tracer yet, so the first tracer to ask wins and every
		// later one gets false.
		if (data.getSamplingTracer() != -1)
			return false;
		data.setSamplingTracer(tracerIndex);
		return true;
	}

	/**
	 * Counts a transaction. @return true if the sampling leaves it out
	 */
	public boolean checkSamplingCounter()
	{
		// With interval 3, the 1st and 2nd transactions give true and are skipped, while the 3rd
		// leaves remainder 0 and is mapped. With interval 1 the remainder is always 0, so no
		// transaction is skipped.
		return (fAppMapTransactions.incrementAndGet() % fAppMapSamplingInterval) != 0;
	}

	// the servlet header decorator adds its correlation GUID to the outermost component
	public IBlameStack getStack()
	{
		return fStacks.get();
	}

	/**
	 * Adds a parameter to the outermost component of the stack; nothing if it is empty.
	 */
	public void addRootParameter(IBlameStack stack, String parameterName, String parameterValue)
	{
		((BlameStack) stack).addRootParameter(parameterName, parameterValue);
	}

	public void addComponent(String component)
	{
		fStacks.get().IBlameStack_addComponent(component);
	}

	public void addComponent(String component, String parameterName, String parameterValue)
	{
		// The parameter is fixed at push time through a PreformedCallback.
		fStacks.get().IBlameStack_addComponent(component, parameterName, parameterValue);
	}

	/**
	 * The component's parameters come from the call's parameter callback, if one is set when they
	 * are asked for.
	 */
	public void addComponent(String component, final InvocationData data)
	{
		// The callback reads data.getParameterCallback() only when the frame's parameters are
		// gathered at pop or snapshot time, so a callback set after the push is still used.
		fStacks.get().IBlameStack_addComponent(component, new IComponentParameterCallback()
		{
			public void IComponentParameterCallback_addParameters(Map parameters)
			{
				IInvocationDataParameterCallback callback = data.getParameterCallback();
				if (callback != null)
					callback.IInvocationDataParameterCallback_addParameters(data, parameters);
			}
		});
	}

	/**
	 * Ends the call of the component: the innermost call of that name, with those it left open.
	 *
	 * @return whether an error was noted in the call; false if the component is not on the stack
	 */
	public boolean removeComponent(String component)
	{
		// frame is null when no frame of that name is on the stack; fError holds whatever
		// noteError set while that frame was the top.
		Frame frame = fStacks.get().pop(component);
		return frame != null && frame.fError;
	}

	public void addExtraParameter(String parameterName, String parameterValue)
	{
		fStacks.get().IBlameStack_addExtraParameter(parameterName, parameterValue);
	}

	public BlameStackSnapshot getSnapshot(String component)
	{
		return fStacks.get().IBlameStack_getSnapshot(component);
	}

	// The default backend of the thread: the component that owns it and the backend's name.
	// It is the host and port that the thread's most recent blame frame called, owned by that
	// frame's component and named "Backends|<host>_<port>"; none if that frame called none.
	public String[] getDefaultBackendData()
	{
		IDefaultBackendFeature backend = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
		// fMostRecentComponent stays set after its frame pops, so the owner can be a component
		// whose call has already ended.
		String owner = fStacks.get().fMostRecentComponent;
		// Also null when this thread never pushed a frame.
		if (!backend.backendWasTouchedInMostRecentBlameFrame() || owner == null)
			return null;
		return new String[] { owner, kBackendsPrefix + backend.getHost() + "_" + backend.getPort() };
	}

	/**
	 * The stack as the default backend's data points are to be blamed: the backend in the place of
	 * its owner, once the owner's call has ended.
	 */
	public BlameStackSnapshot getDefaultBackendSnapshot()
	{
		String[] data = getDefaultBackendData();
		// data[1] is the backend name, so the result is the current stack with Backends|host_port
		// on top.
		return (data == null) ? BlameStackSnapshot.kEmptyBlameStackSnapshot : getSnapshot(data[1]);
	}

	/**
	 * Notes an error in the innermost call of the thread.
	 *
	 * @return false if the thread is in no component
	 */
	public boolean noteBoundaryError()
	{
		// Passing null only sets the top frame's error flag and reports whether there was a top
		// frame.
		return fStacks.get().noteError(null);
	}

	/**
	 * Notes an exception thrown out of the innermost call of the thread.
	 *
	 * @return true if the exception was not noted before in this transaction (an exception passes
	 *         through every component it leaves)
	 */
	public boolean noteThrownException(Throwable thrown)
	{
		return fStacks.get().noteError(thrown);
	}

	/**
	 * Whether the thread is in a component.
	 */
	public boolean isInTransaction()
	{
		return !fStacks.get().IBlameStack_isEmpty();
	}

	/**
	 * Whether the thread's transaction is being traced, so that the processes it calls trace
	 * theirs too.
	 */
	public boolean shouldCurrentTraceBePropagated()
	{
		// Both must hold: a dynamic filter is present and the thread's stack is not empty.
		return fTransactionTraceController.getDynamicFilterPresence() && isInTransaction();
	}

	/**
	 * Makes the counter report, at each stall check, how many calls of the component have been
	 * running longer than the stall threshold.
	 */
	public void registerStallCounter(String component, IIntegerFluctuatingCounterDataAccumulator counter)
	{
		// A second registration for the same component replaces the first.
		fStallCounters.put(component, counter);
	}

	/**
	 * Marks the thread's transaction as failed. The first error flagged in it makes its error
	 * snapshot: the transaction so far, outermost component first (the root has the trace type
	 * ErrorSnapshot, the innermost component the error messages), or, with the thread in no
	 * component, one named after the given one (that of the tracer that flags it); the errors
	 * flagged after it add their messages. The snapshot is sent when the transaction ends, or at
	 * once outside a traced call.
	 */
	public void flagError(String errorMessage, String component)
	{
		BlameStack stack = fStacks.get();
		// Only the first flag in a transaction builds the snapshot; later flags only add their
		// messages.
		stack.flagError(errorMessage, component);
		// Outside a traced call, no transaction end will come to send the snapshot, so it is sent
		// now.
		if (!ProbeInvocation.isInTracedCall())
			stack.sendFlaggedError();
	}

	/**
	 * Ends the thread's transaction (its outermost traced call ended): its error snapshot, if an
	 * error was flagged, is sent, its blame-stack features are torn down, and its correlation id
	 * ends.
	 */
	public void endTransaction()
	{
		fStacks.get().sendFlaggedError();
		fStacks.get().fFeatureStack.tearDown();
		staticGetCrossProcessDataCache().endCorrelation();
	}

	void countStalls(long nowInMillis)
	{
		// The counts start empty at each check, so a component whose stalled calls have ended
		// drops back to 0 below.
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (BlameStack stack : fActiveStacks)
			stack.countStalls(nowInMillis - fStallThresholdMillis, counts);
		for (Map.Entry<String, IIntegerFluctuatingCounterDataAccumulator> entry : fStallCounters.entrySet())
		{
			Integer count = counts.get(entry.getKey());
			// A counter whose component has no stalled frame is set to 0 rather than left at its
			// last value.
			entry.getValue().IIntegerCounterDataAccumulator_setValue((count == null) ? 0 : count.intValue());
		}
	}

	/**
	 * One call on a blame stack.
	 */
	private static final class Frame
	{
		final String fComponent;
		/**
		 * Taken when the Frame is built, which is at push time.
		 */
		final long fStartTime = System.currentTimeMillis();
		IComponentParameterCallback fCallback;
		ParameterGatheringCallback fExtraParameters;
		/**
		 * The calls made from this frame that have ended, in the order they ended.
		 */
		final List<TransactionComponentData> fCalled = new ArrayList<TransactionComponentData>();
		boolean fError;

		Frame(String component, IComponentParameterCallback callback)
		{
			fComponent = component;
			fCallback = callback;
		}

		/**
		 * Gathered fresh on every call, in insertion order, so it includes every parameter added
		 * up to that moment.
		 */
		Map parameters()
		{
			Map parameters = new LinkedHashMap();
			if (fCallback != null)
				fCallback.IComponentParameterCallback_addParameters(parameters);
			return parameters;
		}

		TransactionComponentData toData(long now, Map parameters, TransactionComponentData openCall)
		{
			// Copied, so adding the still-open call for a snapshot leaves the frame unchanged; the
			// open call goes last, where sendFlaggedError looks for it.
			List<TransactionComponentData> called = new ArrayList<TransactionComponentData>(fCalled);
			if (openCall != null)
				called.add(openCall);
			return new TransactionComponentData(fComponent, fStartTime, now - fStartTime, parameters,
				called.toArray(new TransactionComponentData[called.size()]));
		}
	}

	private final class BlameStack implements IBlameStack
	{
		/**
		 * Index 0 holds the outermost component and the last index the innermost.
		 */
		private final List<Frame> fFrames = new ArrayList<Frame>();
		/**
		 * The last exception noted, compared by identity, so one exception leaving several frames
		 * is reported only once.
		 */
		private Throwable fThrown;
		/** The error snapshot of the errors flagged in the thread's transaction, with their messages. */
		private TransactionComponentData fFlaggedError;
		private final Set<String> fErrorMessages = new LinkedHashSet<String>();
		/** The number of open components in the error snapshot. */
		private int fFlaggedErrorDepth;
		/** The component of the frame pushed last, whether or not it has ended. */
		private String fMostRecentComponent;
		/**
		 * Told of every push and pop together with the parent component, and torn down at
		 * endTransaction.
		 */
		private final BlameStackFeatureBlameStack fFeatureStack = new BlameStackFeatureBlameStack(fFeatureAdministrator);

		public void IBlameStack_addComponent(String component)
		{
			push(new Frame(component, null));
		}

		public void IBlameStack_addComponent(String component, String parameterName, String parameterValue)
		{
			push(new Frame(component, new PreformedCallback(parameterName, parameterValue)));
		}

		public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
		{
			push(new Frame(component, callback));
		}

		/**
		 * Synchronized because countStalls reads fFrames from the heartbeat while this thread
		 * pushes and pops.
		 */
		private synchronized void push(Frame frame)
		{
			// The first frame puts the stack into fActiveStacks; pop and tearDown take it out
			// again when the stack empties.
			if (fFrames.isEmpty())
				fActiveStacks.add(this);
			// The feature stack is given the parent's component, or null for a root frame.
			fFeatureStack.beforePush(fFrames.isEmpty() ? null : fFrames.get(fFrames.size() - 1).fComponent);
			fFrames.add(frame);
			fMostRecentComponent = frame.fComponent;
			DefaultBackendFeatureFactory.blameFrameStarted();
		}

		public synchronized void IBlameStack_addExtraParameter(String parameterName, String parameterValue)
		{
			if (fFrames.isEmpty())
				return;
			Frame top = fFrames.get(fFrames.size() - 1);
			// The first extra parameter wraps the frame's callback together with a gathering
			// callback, only once; later parameters just add to the gatherer.
			if (top.fExtraParameters == null)
			{
				top.fExtraParameters = new ParameterGatheringCallback();
				top.fCallback = new CompoundComponentParameterCallback(top.fCallback, top.fExtraParameters);
			}
			top.fExtraParameters.addParameter(parameterName, parameterValue);
		}

		synchronized void addRootParameter(String parameterName, String parameterValue)
		{
			if (fFrames.isEmpty())
				return;
			// Works like the extra parameters, but always on the outermost frame.
			Frame root = fFrames.get(0);
			if (root.fExtraParameters == null)
			{
				root.fExtraParameters = new ParameterGatheringCallback();
				root.fCallback = new CompoundComponentParameterCallback(root.fCallback, root.fExtraParameters);
			}
			root.fExtraParameters.addParameter(parameterName, parameterValue);
		}

		public void IBlameStack_removeComponent(String component)
		{
			pop(component);
		}

		/**
		 * Pops the innermost frame of the component and those above it; the popped calls become
		 * calls of the frame below, and an error noted in the component is also blamed on the
		 * outermost one, the frontend. Emptying the stack ends the transaction.
		 */
		Frame pop(String component)
		{
			TransactionComponentData transaction = null;
			Frame frame = null;
			synchronized (this)
			{
				int index = fFrames.size() - 1;
				// Searches from the top, so with A, B, A on the stack a pop of A removes only the
				// inner A.
				while (index >= 0 && !fFrames.get(index).fComponent.equals(component))
					index--;
				if (index < 0)
					return null;
				// Read once per pop, so all frames removed in this pop agree on whether trace data
				// is built.
				boolean traced = fTransactionTraceController.getDynamicFilterPresence();
				long now = System.currentTimeMillis();
				// With stack A, B, C, a pop of B removes C and then B: C's data goes under B, B's
				// under A, and B's frame is returned.
				while (fFrames.size() > index)
				{
					frame = fFrames.remove(fFrames.size() - 1);
					fFeatureStack.afterPop(frame.fComponent, fFrames.isEmpty() ? null : fFrames.get(fFrames.size() - 1).fComponent);
					// Without the dynamic filter, frames are dropped without building any trace
					// data.
					if (!traced)
						continue;
					Map parameters = frame.parameters();
					// the root of the trace carries the thread's correlation id, if it has one
					String correlationId = staticGetCrossProcessDataCache().getCorrelationID();
					// Only the frame that empties the stack, the root, carries the correlation id.
					if (fFrames.isEmpty() && correlationId != null)
						parameters.put(kCorrelationIdParameter, correlationId);
					TransactionComponentData data = frame.toData(now, parameters, null);
					if (fFrames.isEmpty())
						transaction = data;
					else
						fFrames.get(fFrames.size() - 1).fCalled.add(data);
				}
				// frame is the matched one, the last removed; its error also marks the root,
				// unless it was the root itself.
				if (frame.fError && !fFrames.isEmpty())
					fFrames.get(0).fError = true;
				if (fFrames.isEmpty())
				{
					fActiveStacks.remove(this);
					// Clearing fThrown lets the same Throwable count as new again in the next
					// transaction.
					fThrown = null;
				}
			}
			// Reported after the lock is released, so the controller runs without holding this
			// stack.
			if (transaction != null)
				fTransactionTraceController.ITransactionTraceListener_reportTransaction(transaction);
			return frame;
		}

		public synchronized BlameStackSnapshot IBlameStack_getSnapshot(String component)
		{
			List<String> components = new ArrayList<String>(fFrames.size() + 1);
			for (Frame frame : fFrames)
				components.add(frame.fComponent);
			// With stack A, B, asking for X gives A, B, X, while asking for B gives A, B because B
			// is already on top.
			if (components.isEmpty() || !components.get(components.size() - 1).equals(component))
				components.add(component);
			return new BlameStackSnapshot(components.toArray(new String[components.size()]));
		}

		public synchronized boolean IBlameStack_isEmpty()
		{
			return fFrames.isEmpty();
		}

		public synchronized void IBlameStack_tearDown()
		{
			// Drops all frames without reporting any of them.
			fFrames.clear();
			fActiveStacks.remove(this);
			fThrown = null;
		}

		synchronized boolean noteError(Throwable thrown)
		{
			// Marks the innermost frame; pop later carries the flag to the root.
			if (!fFrames.isEmpty())
				fFrames.get(fFrames.size() - 1).fError = true;
			if (thrown == null)
				return !fFrames.isEmpty();
			// The same exception seen again as it leaves outer frames returns false.
			if (thrown == fThrown)
				return false;
			fThrown = thrown;
			return true;
		}

		/**
		 * @param component the name of the snapshot outside any component; null for "Unknown Component"
		 */
		synchronized TransactionComponentData snapshot(String errorMessage, String component)
		{
			long now = System.currentTimeMillis();
			if (fFrames.isEmpty())
			{
				Map parameters = new LinkedHashMap();
				parameters.put(kTraceTypeParameter, kErrorSnapshotTraceType);
				parameters.put(kErrorMessageParameter, errorMessage);
				// Outside any component, the snapshot is a single node with zero duration.
				return new TransactionComponentData((component == null) ? kUnknownComponent : component, now, 0, parameters);
			}
			TransactionComponentData open = null;
			// Built from the innermost frame outward, each node taking the one inside it as its
			// last called entry; with only one frame, that node gets both the trace type and the
			// message.
			for (int i = fFrames.size() - 1; i >= 0; i--)
			{
				Frame frame = fFrames.get(i);
				Map parameters = frame.parameters();
				if (i == 0)
					parameters.put(kTraceTypeParameter, kErrorSnapshotTraceType);
				if (i == fFrames.size() - 1)
					parameters.put(kErrorMessageParameter, errorMessage);
				open = frame.toData(now, parameters, open);
			}
			return open;
		}

		void flagError(String errorMessage, String component)
		{
			if (fFlaggedError == null)
			{
				fFlaggedError = snapshot(errorMessage, component);
				// The depth is kept so sendFlaggedError can walk back down to the innermost node.
				fFlaggedErrorDepth = fFrames.size();
				// Clears the messages left over from a snapshot already sent before collecting
				// this one's.
				fErrorMessages.clear();
			}
			// The LinkedHashSet drops repeated messages and keeps them in the order first seen.
			fErrorMessages.add(errorMessage);
		}

		/**
		 * Sends the error snapshot of the flagged errors, if any: the innermost component of the
		 * snapshot carries their messages.
		 */
		void sendFlaggedError()
		{
			TransactionComponentData snapshot = fFlaggedError;
			if (snapshot == null)
				return;
			// Cleared before sending, so a later flag in the same transaction starts a new
			// snapshot.
			fFlaggedError = null;
			TransactionComponentData innermost = snapshot;
			// Follows the last sub-node depth - 1 times: depth 3 goes from the root to its open
			// child and on to that child's open child, while depth 0 or 1 stays at the root.
			for (int i = 1; i < fFlaggedErrorDepth; i++)
				innermost = innermost.getSubNode(innermost.getSubNodeCount() - 1);
			StringBuilder messages = new StringBuilder();
			for (String message : fErrorMessages)
				messages.append((messages.length() == 0) ? "" : "; ").append(message);
			innermost.getParameters().put(kErrorMessageParameter, messages.toString());
			fTransactionTraceController.sendErrorSnapshot(snapshot);
		}

		synchronized void countStalls(long startedBefore, Map<String, Integer> counts)
		{
			for (Frame frame : fFrames)
			{
				// Every frame is checked, not only the top, so nested calls of one component each
				// add one to its count.
				if (frame.fStartTime < startedBefore)
				{
					Integer count = counts.get(frame.fComponent);
					counts.put(frame.fComponent, Integer.valueOf((count == null) ? 1 : count.intValue() + 1));
				}
			}
		}
	}
}
