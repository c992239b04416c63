/*
 * Keeps one registered helper class and a per-loader cache of helper instances. getServletHelper
 * returns the cached instance, or it loads the helper class again through a HelperClassLoader and
 * instantiates it. setHelperClass must run before any helper can be handed out. Both setters clear
 * the cache, so later calls build helpers from the new registration. All static methods
 * synchronize on the class, so the registration and the cache always change together.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands out one servlet helper per application class loader. The helper classes registered by the
 * servlet helper service are defined anew in a loader whose parent is the application's loader, so
 * that they link against the application's javax.servlet classes.
 */
public final class ServletHelperFactory
{
	private static Class sHelperClass;
	/**
	 * These are the classes HelperClassLoader defines itself instead of delegating. With an empty
	 * set the helper class is delegated like any other, and the agent's own class comes back.
	 */
	private static Set sHelperClassNames = new HashSet();
	/**
	 * The weak keys let an unused application loader be collected. The soft values may be cleared
	 * under memory pressure, after which the helper is rebuilt on the next request.
	 */
	private static final Map sHelpers = new WeakHashMap();

	private ServletHelperFactory()
	{
	}

	public static synchronized void setHelperClass(Class helperClass)
	{
		sHelperClass = helperClass;
		sHelpers.clear();
	}

	public static synchronized void setHelperClasses(String[] classNames)
	{
		sHelperClassNames = new HashSet(Arrays.asList(classNames));
		sHelpers.clear();
	}

	/**
	 * The helper for the application whose classes the given loader loads; null, reported, if no
	 * helper is registered or it cannot be made.
	 */
	public static synchronized IServletRequestHelper getServletHelper(ClassLoader applicationLoader, IModuleFeedbackChannel feedback)
	{
		if (sHelperClass == null)
		{
			feedback.error("No servlet helper is registered: the servlet helper service has not started");
			return null;
		}
		SoftReference cached = (SoftReference) sHelpers.get(applicationLoader);
		IServletRequestHelper helper = cached == null ? null : (IServletRequestHelper) cached.get();
		if (helper != null)
			return helper;
		try
		{
			Class helperClass = sHelperClass;
			// When the loader is null or is the agent's own loader, the registered class is
			// instantiated directly, with no new loader.
			if (applicationLoader != null && applicationLoader != sHelperClass.getClassLoader())
				helperClass = new HelperClassLoader(applicationLoader, sHelperClass.getClassLoader(), sHelperClassNames).loadClass(sHelperClass.getName());
			helper = (IServletRequestHelper) helperClass.newInstance();
		}
		catch (Exception e)
		{
			feedback.error("The servlet helper could not be made for " + applicationLoader, e);
			return null;
		}
		catch (LinkageError e)
		{
			feedback.error("The servlet helper could not be made for " + applicationLoader, e);
			return null;
		}
		sHelpers.put(applicationLoader, new SoftReference(helper));
		return helper;
	}

	/**
	 * Defines the helper classes from the agent's class files; everything else comes from the
	 * application's loader first, then from the agent's.
	 */
	private static final class HelperClassLoader extends ClassLoader
	{
		private final ClassLoader fAgentLoader;
		private final Set fHelperClassNames;

		HelperClassLoader(ClassLoader applicationLoader, ClassLoader agentLoader, Set helperClassNames)
		{
			super(applicationLoader);
			// A null agent loader stands for the bootstrap loader, so the system loader takes its
			// place for both resources and fallback.
			fAgentLoader = agentLoader == null ? ClassLoader.getSystemClassLoader() : agentLoader;
			fHelperClassNames = helperClassNames;
		}

		protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			Class loaded = findLoadedClass(name);
			// Helper classes are defined here before parent delegation, so their references
			// resolve through this loader and hence the application's classes.
			if (loaded == null && fHelperClassNames.contains(name))
				loaded = defineHelper(name);
			if (loaded == null)
			{
				try
				{
					loaded = getParent().loadClass(name);
				}
				catch (ClassNotFoundException e)
				{
					// Classes the application loader cannot find come from the agent loader. A
					// ClassNotFoundException raised there propagates to the caller.
					loaded = fAgentLoader.loadClass(name);
				}
			}
			if (resolve)
				resolveClass(loaded);
			return loaded;
		}

		private Class defineHelper(String name) throws ClassNotFoundException
		{
			InputStream in = fAgentLoader.getResourceAsStream(name.replace('.', '/') + ".class");
			if (in == null)
				throw new ClassNotFoundException(name);
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					bytes.write(buffer, 0, n);
				byte[] classFile = bytes.toByteArray();
				return defineClass(name, classFile, 0, classFile.length);
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException(name, e);
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// nothing was lost
				}
			}
		}
	}
}
