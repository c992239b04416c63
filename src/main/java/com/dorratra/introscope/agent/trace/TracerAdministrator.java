/*
 * Creates and caches trace support factories by class name under one lock, so each name yields a
 * single instance. The class is loaded from the agent's loader or from a new loader over the given
 * class path. The factory is built with its IAgent constructor when it has one, and with its
 * no-argument constructor otherwise.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Loads the trace support factories tracers share, each once, by class name.
 */
public class TracerAdministrator
{
	private final IAgent fAgent;
	/**
	 * Keyed by class name only, so a later call with another class path for the same name gets the
	 * instance already cached.
	 */
	private final Map fFactories = new HashMap();

	public TracerAdministrator(IAgent agent)
	{
		fAgent = agent;
	}

	/**
	 * @param factoryClassName an ITraceSupportFactory with a constructor (IAgent) or a no-argument one
	 * @param classPath jars or folders, path-separated, to load it from; empty for the agent's own classes
	 */
	public synchronized ITraceSupportFactory loadTraceSupport(String factoryClassName, String classPath)
	{
		ITraceSupportFactory factory = (ITraceSupportFactory) fFactories.get(factoryClassName);
		if (factory != null)
		{
			return factory;
		}
		try
		{
			ClassLoader loader = TracerAdministrator.class.getClassLoader();
			// Each load with a class path makes a new URLClassLoader whose parent is the agent's
			// loader, so classes the parent finds come from the parent.
			if (classPath != null && classPath.length() > 0)
			{
				StringTokenizer tokens = new StringTokenizer(classPath, File.pathSeparator);
				URL[] urls = new URL[tokens.countTokens()];
				for (int i = 0; i < urls.length; i++)
				{
					// Each path element becomes a file URL, whether it is a jar or a folder.
					urls[i] = new File(tokens.nextToken()).toURI().toURL();
				}
				loader = new URLClassLoader(urls, loader);
			}
			Class factoryClass = Class.forName(factoryClassName, true, loader);
			try
			{
				Constructor constructor = factoryClass.getConstructor(new Class[] { IAgent.class });
				factory = (ITraceSupportFactory) constructor.newInstance(new Object[] { fAgent });
			}
			catch (NoSuchMethodException e)
			{
				// This fallback is reached only when there is no public (IAgent) constructor.
				factory = (ITraceSupportFactory) factoryClass.newInstance();
			}
		}
		catch (Exception e)
		{
			// Any load or construction failure becomes an unchecked exception, and nothing is
			// cached, so a later call tries again.
			throw new IllegalStateException("Cannot load the trace support " + factoryClassName + ": " + e);
		}
		fFactories.put(factoryClassName, factory);
		return factory;
	}
}
