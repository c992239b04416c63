/*
 * Holds the process's single agent in a volatile static field and exposes it to rewritten
 * application code through static ProbeBuilderEntryPoint_* methods. AgentStarter installs the
 * agent with setAgent, which also builds the ProbeRegistry the tracer entry points consult. Until
 * then, those entry points fall back to empty probes, dropped events and unchanged results. Event
 * noticers and result substituters are resolved by class name on first use and cached, failures
 * included, so each bad name is reported only once. Throwables from registry lookups and from
 * noticer and substituter calls are caught and reported through the agent's feedback channel.
 */
package com.dorratra.introscope.agent;

import java.util.HashMap;
import java.util.Map;

import com.dorratra.introscope.agent.event.IEventNoticer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ProbeInvocation;
import com.dorratra.introscope.agent.trace.ProbeRegistry;
import java.lang.reflect.Method;

/**
 * The static door to the agent of this process, and the class whose ProbeBuilderEntryPoint_*
 * methods rewritten code calls (the InstrumentTraceClass: of the required directives). The entry
 * points never throw and never return null: without an agent they hand out tracers that record
 * nothing.
 */
public final class AgentShim
{
	/**
	 * Each method reads this field once into a local, so a concurrent setAgent cannot make the
	 * null check and the following use see different agents.
	 */
	private static volatile IAgent sAgent;
	/**
	 * Null whenever sAgent was last set to null; newInvocation reads only this field and never
	 * touches sAgent.
	 */
	private static volatile ProbeRegistry sProbes;
	// the shim as an object, for code that is handed the door rather than calling it statically
	private static final IAgentShim kShim = new IAgentShim()
	{
		public IAgent IAgentShim_getAgent() throws AgentNotAvailableException
		{
			// Delegates to the static getAgent, so the object throws AgentNotAvailableException
			// under exactly the same condition.
			return getAgent();
		}
	};
	// LeakHunter: the events that NoticeObjectCreationIfFlagged / NoticeFieldAssignmentIfFlagged code reports
	private static final Map<String, IEventNoticer> sEventNoticers = new HashMap<String, IEventNoticer>();
	// SubstituteResultByNamedProxyIfFlagged: the class named by the directive gives the result
	private static final Map<String, Method> sSubstituters = new HashMap<String, Method>();

	private AgentShim()
	{
	}

	public static void setAgent(IAgent agent)
	{
		// The registry is written before the agent, and both fields are volatile, so a thread that
		// sees the new agent also sees its registry. Cached noticers and substituters are not
		// cleared here and survive a change of agent.
		sProbes = (agent == null) ? null : new ProbeRegistry(agent);
		sAgent = agent;
	}

	public static IAgent getAgent() throws AgentNotAvailableException
	{
		IAgent agent = sAgent;
		if (agent == null)
			throw new AgentNotAvailableException();
		return agent;
	}

	public static IAgentShim getAgentShim()
	{
		return kShim;
	}

	/**
	 * Package-private check that AgentStarter uses before it starts an agent or reuses the current
	 * one.
	 */
	static boolean isAgentAvailable()
	{
		return sAgent != null;
	}

	/**
	 * Reports an error through the agent's log; without an agent it is dropped.
	 */
	public static void handleError(String message, Throwable thrown)
	{
		IAgent agent = sAgent;
		if (agent != null)
			agent.IAgent_getModuleFeedback().error(message, thrown);
	}

	public static void handleDebug(String message, Throwable thrown)
	{
		IAgent agent = sAgent;
		if (agent != null)
			agent.IAgent_getModuleFeedback().debug(message, thrown);
	}

	/**
	 * The tracer of one call of a rewritten method, already started.
	 *
	 * @param probeHash the compiler's hash of the other arguments but thisOrNull
	 * @param thisOrNull the object called; null for static methods and constructors
	 * @param tracerParameter ",factoryClass1,parameters1,factoryClass2,parameters2..."
	 */
	public static IMethodTracer ProbeBuilderEntryPoint_loadTracer(int probeHash, String className, String methodName,
		String descriptor, Object thisOrNull, String tracerParameter)
	{
		ProbeInvocation invocation = newInvocation(probeHash, className, methodName, descriptor, thisOrNull, tracerParameter, false);
		invocation.IMethodTracer_startTrace();
		return invocation;
	}

	/**
	 * Like ProbeBuilderEntryPoint_loadTracer, but the tracer is not started: the rewritten code
	 * gives it the parameters first, then starts it.
	 */
	public static IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(int probeHash, String className,
		String methodName, String descriptor, Object thisOrNull, String tracerParameter)
	{
		return newInvocation(probeHash, className, methodName, descriptor, thisOrNull, tracerParameter, true);
	}

	private static ProbeInvocation newInvocation(int probeHash, String className, String methodName, String descriptor,
		Object thisOrNull, String tracerParameter, boolean withParameters)
	{
		ProbeRegistry probes = sProbes;
		ProbeInformation probe = null;
		try
		{
			// Without a registry, that is without an agent, the lookup is skipped and the empty
			// probe below is used.
			if (probes != null)
				probe = probes.getProbe(probeHash, className, methodName, descriptor, thisOrNull, tracerParameter);
		}
		catch (Throwable e)
		{
			// A lookup that throws is logged and treated like a missing probe, so the rewritten
			// method still receives a tracer.
			handleError("Probe of " + className + "." + methodName + descriptor + " could not be made", e); // $NON-NLS-1$
		}
		if (probe == null)
			probe = ProbeRegistry.emptyProbe(className, methodName, descriptor);
		return new ProbeInvocation(probe, thisOrNull, withParameters);
	}

	/**
	 * Hands the event to the noticer named by the directive, made once by its (IAgent) constructor;
	 * a noticer that cannot be made is reported once and its events dropped (null is kept for it).
	 */
	public static void ProbeBuilderEntryPoint_noticeEvent(Object object, String className, String methodName,
		String methodDescriptor, String eventNoticingClassName, String eventType, String extraEventInfo, String extraEventInfo2)
	{
		IAgent agent = sAgent;
		// Without an agent nothing is looked up or cached, so each noticer is made only once an
		// agent exists and is given that agent.
		if (agent == null)
			return;
		IEventNoticer noticer;
		synchronized (sEventNoticers)
		{
			noticer = sEventNoticers.get(eventNoticingClassName);
			// containsKey separates a class never tried from one whose construction failed and was
			// stored as null. For example, a missing class logs its ClassNotFoundException on the
			// first call; every later call stops at the null check without logging or retrying.
			if (noticer == null && !sEventNoticers.containsKey(eventNoticingClassName))
			{
				try
				{
					// Construction runs under the map lock, so concurrent first events build a
					// single noticer per class name.
					noticer = (IEventNoticer) Class.forName(eventNoticingClassName).getConstructor(IAgent.class).newInstance(agent);
				}
				catch (Throwable e)
				{
					handleError("Cannot make the event noticer " + eventNoticingClassName, e); // $NON-NLS-1$
				}
				sEventNoticers.put(eventNoticingClassName, noticer);
			}
		}
		if (noticer == null)
			return;
		try
		{
			// Called outside the lock, so several events can be noticed concurrently; a noticer
			// that throws is logged on every failure, not just once.
			noticer.IEventNoticer_noticeEvent(object, className, methodName, methodDescriptor, eventType, extraEventInfo,
				extraEventInfo2);
		}
		catch (Throwable e)
		{
			handleError("Event noticer " + eventNoticingClassName + " failed", e); // $NON-NLS-1$ // $NON-NLS-2$
		}
	}

	/**
	 * What a rewritten method returns in place of result: the result of the static
	 * substituteResult(Object tracedObject, Object originalResult) of the class substituterName
	 * names. A substituter that cannot be found is reported once; then, and when it fails, the
	 * result is returned as it is.
	 */
	public static Object ProbeBuilderEntryPoint_substituteResult(Object result, Object thisOrNull, String substituterName)
	{
		Method substituter;
		synchronized (sSubstituters)
		{
			substituter = sSubstituters.get(substituterName);
			if (substituter == null && !sSubstituters.containsKey(substituterName))
			{
				try
				{
					// Resolved with getMethod, so substituteResult has to be public; it is invoked
					// below with a null target, as a static method.
					substituter = Class.forName(substituterName).getMethod("substituteResult", Object.class, Object.class);
				}
				catch (Throwable e)
				{
					handleError("Cannot find the result substituter " + substituterName, e); // $NON-NLS-1$
				}
				sSubstituters.put(substituterName, substituter);
			}
		}
		if (substituter == null)
			return result;
		try
		{
			// The arguments go in the order (traced object, original result), the reverse of this
			// method's parameters; whatever the substituter returns, null included, replaces the
			// result.
			return substituter.invoke(null, thisOrNull, result);
		}
		catch (Throwable e)
		{
			handleError("Result substituter " + substituterName + " failed", e); // $NON-NLS-1$ // $NON-NLS-2$
			return result;
		}
	}

	/**
	 * Called at the start of an application's entry point: starts the agent from the profile
	 * named by the system property introscope.agentProfile, unless an agent runs already.
	 *
	 * @param entryClassName the class whose entry point calls this
	 */
	public static void ProbeBuilderEntryPoint_initializeAgentShim(String entryClassName)
	{
		try
		{
			// startAgentFromProfile returns at once when an agent is already running, so several
			// rewritten entry points can each call this; a missing property only prints a message.
			AgentStarter.startAgentFromProfile(System.getProperty(AgentStarter.kProfileSystemProperty));
		}
		catch (Throwable e)
		{
			// Only the entry class is printed; the Throwable is dropped so that it never
			// propagates into the application's entry point.
			System.err.println("Agent: cannot start at the entry of " + entryClassName); // $NON-NLS-1$
		}
	}
}
