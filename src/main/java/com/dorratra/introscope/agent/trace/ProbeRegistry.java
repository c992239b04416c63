/*
 * Caches one ProbeInformation per probe hash and builds it on first request by parsing the tracer
 * parameter and creating each factory by reflection. getProbe reads the concurrent map without a
 * lock, then checks again under the registry lock before building. This way two threads never both
 * store a probe for one hash. A hash already held by a different method or parameter keeps its
 * first probe.
 */
package com.dorratra.introscope.agent.trace;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * The probes of one agent, made on the first call of each rewritten method and kept by probe
 * hash. The tracer parameter the compiler writes is ",factoryClass1,parameters1,factoryClass2,
 * parameters2..." with each parameters part in the form AttributeListing reads; each factory is
 * made by reflection through (IAgent, AttributeListing, ProbeIdentification, Object), and one
 * that cannot be made is reported and left out.
 */
public final class ProbeRegistry
{
	private static final String kSeparator = ",";
	/**
	 * Every factory class must have a public constructor with exactly these parameter types.
	 */
	private static final Class<?>[] kFactoryConstructorTypes = { IAgent.class, AttributeListing.class, ProbeIdentification.class,
		Object.class };

	private final IAgent fAgent;
	/**
	 * Keyed by the hash the rewritten code passes. The stored probe's identity is checked on every
	 * hit.
	 */
	private final Map<Integer, ProbeInformation> fProbes = new ConcurrentHashMap<Integer, ProbeInformation>();

	public ProbeRegistry(IAgent agent)
	{
		fAgent = agent;
	}

	/**
	 * The probe of that method with those tracers, made with sampleTracedObject the first time.
	 * A probe whose hash is taken by another probe is made anew each time.
	 */
	public ProbeInformation getProbe(int probeHash, String className, String methodName, String descriptor, Object sampleTracedObject,
		String tracerParameter)
	{
		ProbeIdentification identification = new ProbeIdentification(className, methodName, descriptor);
		Integer key = Integer.valueOf(probeHash);
		ProbeInformation probe = fProbes.get(key);
		if (probe != null && probe.isProbeOf(identification, tracerParameter))
			return probe;
		// Checking again under the lock stops two threads from both building and storing a probe
		// for one key.
		synchronized (this)
		{
			probe = fProbes.get(key);
			if (probe != null && probe.isProbeOf(identification, tracerParameter))
				return probe;
			ProbeInformation made = makeProbe(identification, sampleTracedObject, tracerParameter);
			// On a hash collision the existing probe stays stored, and the one just built is
			// returned without being cached.
			if (probe == null)
				fProbes.put(key, made);
			return made;
		}
	}

	/**
	 * A probe of that method without tracers, for calls made while no agent runs.
	 */
	public static ProbeInformation emptyProbe(String className, String methodName, String descriptor)
	{
		return new ProbeInformation(new ProbeIdentification(className, methodName, descriptor), "", new ITracerFactory[0]);
	}

	private ProbeInformation makeProbe(ProbeIdentification identification, Object sampleTracedObject, String tracerParameter)
	{
		List<ITracerFactory> factories = new ArrayList<ITracerFactory>();
		// The limit -1 keeps trailing empty parts. For example, ",a.F,x=1,b.G," gives ["", "a.F",
		// "x=1", "b.G", ""], so b.G gets empty parameters.
		String[] parts = tracerParameter.split(kSeparator, -1);
		// parts[0] is the empty text before the leading separator
		for (int i = 1; i + 1 < parts.length; i += 2)
		{
			try
			{
				Class<?> factoryClass = loadFactoryClass(parts[i], sampleTracedObject);
				Constructor<?> constructor = factoryClass.getConstructor(kFactoryConstructorTypes);
				factories.add((ITracerFactory) constructor.newInstance(new Object[] { fAgent, new AttributeListing(parts[i + 1]),
					identification, sampleTracedObject }));
			}
			catch (Throwable e)
			{
				// A factory that fails is reported and left out, so the probe keeps the others in
				// their order.
				AgentShim.handleError("Tracer " + parts[i] + " for " + identification + " could not be created; it is left out", e); // $NON-NLS-1$
			}
		}
		return new ProbeInformation(identification, tracerParameter, factories.toArray(new ITracerFactory[factories.size()]));
	}

	/**
	 * From the agent's class loader, else from that of the traced object's class.
	 */
	private static Class<?> loadFactoryClass(String name, Object sampleTracedObject) throws ClassNotFoundException
	{
		try
		{
			// The agent's loader is tried first, so a class found there wins over one from the
			// application.
			return Class.forName(name, true, ProbeRegistry.class.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			// The rethrow happens when there is no traced object, or when its class came from the
			// bootstrap loader (a null loader).
			if (sampleTracedObject == null || sampleTracedObject.getClass().getClassLoader() == null)
				throw e;
			return Class.forName(name, true, sampleTracedObject.getClass().getClassLoader());
		}
	}
}
