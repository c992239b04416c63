/*
 * Holds the app-map feature's process-wide state in static fields, most of them filled in by
 * startService: three boolean settings, the agent, the lazily made oracle, and the started and
 * enabled flags. Tracers map a level and an owner type to one of four StackType singletons with
 * getStackType, then get the calling thread's AppMapStack for it through a ThreadLocal map with
 * getStack. The shared ProblemCounter counts send failures, and evaluateShutdown turns the feature
 * off at the limit.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app-map feature's state: started as an agent service (the profile's
 * introscope.agent.extensions.plugins.service), it reads the app-map settings, binds the oracle the
 * tracers ask to the agent and keeps each thread's app-map stacks; it also counts the consecutive
 * failed sends that shut the feature off.
 */
public class AppMapService implements IAgentService
{
	/**
	 * Profile keys read by configure; each defaults to false when absent.
	 */
	private static final String kMetricsEnabledProperty = "introscope.agent.appmap.metrics.enabled";
	private static final String kIntermediateNodesEnabledProperty = "introscope.agent.appmap.intermediateNodes.enabled";
	private static final String kCatalystIntegrationEnabledProperty = "introscope.agent.appmap.catalystIntegration.enabled";

	private static final String kLevelMethod = "Method";
	private static final String kLevelClass = "Class";
	private static final String kOwnerApplication = "Application";
	private static final String kOwnerBusinessTransaction = "BusinessTransactionComponent";

	/** The stack kinds of the app map, one for each node level (Method, Class) and owner type. */
	public static final IStackType kStackTypeClassMethodApp = new StackType(kLevelMethod, kOwnerApplication);
	public static final IStackType kStackTypeClassMethodBT = new StackType(kLevelMethod, kOwnerBusinessTransaction);
	private static final IStackType kStackTypeClassApp = new StackType(kLevelClass, kOwnerApplication);
	public static final IStackType kStackTypeClassBT = new StackType(kLevelClass, kOwnerBusinessTransaction);
	private static final IStackType[] kStackTypes = { kStackTypeClassMethodApp, kStackTypeClassMethodBT, kStackTypeClassApp, kStackTypeClassBT };

	/**
	 * StackType does not override equals or hashCode, so it compares by identity. The per-thread
	 * maps work because only the four constants are ever handed out by getStackType.
	 */
	private static final class StackType implements IStackType
	{
		final String fLevel;
		final String fOwnerType;

		StackType(String level, String ownerType)
		{
			fLevel = level;
			fOwnerType = ownerType;
		}
	}

	/** Consecutive failed sends after which the app map is shut off. */
	public static final int kMaxConsecutiveErrors = 5;

	/**
	 * Counts consecutive problems; next() counts one more and returns the new count.
	 */
	public static final class ProblemCounter
	{
		/**
		 * An AtomicInteger lets threads that report send results count without a lock.
		 */
		private final AtomicInteger fCount = new AtomicInteger();

		public int next()
		{
			return fCount.incrementAndGet();
		}

		public int peek()
		{
			return fCount.get();
		}

		public void reset()
		{
			fCount.set(0);
		}
	}

	private static final ProblemCounter kConsecutiveProblems = new ProblemCounter();
	/**
	 * These volatile fields are written by startService or evaluateShutdown and read by tracer
	 * threads without locking.
	 */
	private static volatile boolean sStarted;
	/**
	 * Starts true and only evaluateShutdown changes it, only ever to false. A shut-off app map
	 * therefore stays off even after the counter is reset.
	 */
	private static volatile boolean sEnabled = true;
	/**
	 * Guarded by the lock of getOracleInstance, the only method that reads or writes it.
	 */
	private static IAppMapDecisionSupportBean sOracle;
	private static volatile boolean sMetricsEnabled;
	private static volatile boolean sIntermediateNodesEnabled;
	private static volatile boolean sCatalystIntegrationEnabled;

	private static volatile IAgent sAgent;
	/**
	 * Each thread gets its own map, created empty on first get, so stacks are never shared between
	 * threads and need no synchronisation.
	 */
	private static final ThreadLocal<Map<IStackType, AppMapStack>> sStacks = new ThreadLocal<Map<IStackType, AppMapStack>>()
	{
		protected Map<IStackType, AppMapStack> initialValue()
		{
			return new HashMap<IStackType, AppMapStack>();
		}
	};

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	/**
	 * Reads the app-map settings from the profile and lets the app-map tracers run.
	 */
	public void IAgentService_startService(IAgent agent, Map arguments) throws Exception
	{
		// The agent is stored first so that stacks made from here on have it. sStarted is set
		// last, so hasStarted turns true only once the settings are read and the oracle factory is
		// bound.
		sAgent = agent;
		configure(agent.IAgent_getIndexedProperties());
		// binds the oracle to the agent, which starts its aging
		new AppMapOracleFactory(agent);
		sStarted = true;
	}

	static void configure(IndexedProperties properties)
	{
		sMetricsEnabled = properties.getBooleanProperty(kMetricsEnabledProperty, false);
		sIntermediateNodesEnabled = properties.getBooleanProperty(kIntermediateNodesEnabledProperty, false);
		sCatalystIntegrationEnabled = properties.getBooleanProperty(kCatalystIntegrationEnabledProperty, false);
	}

	/**
	 * The stack kind of a node level and owner type (the tracers' nodeLevel and ownerType
	 * parameters); null when either is not one of the known values.
	 */
	public static IStackType getStackType(String level, String ownerType)
	{
		// Linear scan over the four kinds with case-sensitive matching, so "method" and "Method"
		// differ.
		for (int i = 0; i < kStackTypes.length; i++)
		{
			StackType type = (StackType) kStackTypes[i];
			if (type.fLevel.equals(level) && type.fOwnerType.equals(ownerType))
				return type;
		}
		return null;
	}

	/**
	 * The calling thread's app-map stack of the given kind; null for a kind that is not the app
	 * map's.
	 */
	public static IAppMapStack getStack(IStackType type)
	{
		// Rejects kinds made outside this class, then creates the stack on first use, keyed by the
		// StackType instance.
		if (!(type instanceof StackType))
			return null;
		Map<IStackType, AppMapStack> stacks = sStacks.get();
		AppMapStack stack = stacks.get(type);
		if (stack == null)
		{
			stack = new AppMapStack(sAgent, ((StackType) type).fLevel, ((StackType) type).fOwnerType);
			stacks.put(type, stack);
		}
		return stack;
	}

	public static boolean areMetricsEnabled()
	{
		return sMetricsEnabled;
	}

	public static boolean isIntermediateNodesEnabled()
	{
		return sIntermediateNodesEnabled;
	}

	public static boolean isCatalystIntegrationEnabled()
	{
		return sCatalystIntegrationEnabled;
	}

	public static ProblemCounter getConsecutiveProblems()
	{
		return kConsecutiveProblems;
	}

	public static int getMaxConsecutiveErrors()
	{
		return kMaxConsecutiveErrors;
	}

	/**
	 * Shuts the app map off while the consecutive problems are at the limit.
	 */
	public static void evaluateShutdown()
	{
		// Example: after five next() calls with no reset, peek() is 5, which meets
		// kMaxConsecutiveErrors, and the feature is disabled.
		if (kConsecutiveProblems.peek() >= kMaxConsecutiveErrors)
			sEnabled = false;
	}

	public static synchronized IAppMapDecisionSupportBean getOracleInstance()
	{
		// Made on the first call; later calls return the same oracle.
		if (sOracle == null)
			sOracle = (IAppMapDecisionSupportBean) new AppMapOracleFactory().getTraceSupportInstance();
		return sOracle;
	}

	public static boolean hasStarted()
	{
		return sStarted;
	}

	public static boolean isAppMapEnabled()
	{
		return sEnabled;
	}
}
