/*
 * Keeps per-thread state for one class transformation: the class being redefined, the loader
 * defining it, a deep-inheritance helper for that loader, and the redefinition delegate.
 * setInstrumentedClass must run before the transformation's lookups, and unsetInstrumentedClass
 * after it, on the same thread. Otherwise findClass and getDeepInheritanceHelper see another
 * class's state or none. Because all of it is thread-local, transformations on different threads
 * never share it.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.autoprobe.DeepInheritanceHelper;
import com.dorratra.introscope.autoprobe.KAutoProbePropertyFileKeys;
import com.dorratra.util.classfile.IClassName;

/**
 * What the compiler may know, on the thread that instruments a class, about the class loader it
 * is loaded by, so that matchers can look at loaded classes, and the deep-inheritance helper.
 */
public final class ThreadLocalClassHelper
{
	private static final ThreadLocal<ClassLoader> kLoader = new ThreadLocal<ClassLoader>();
	private static final ThreadLocal<Class> kInstrumentedClass = new ThreadLocal<Class>();
	private static final ThreadLocal<IDeepInheritanceHelper> kDeepInheritanceHelper = new ThreadLocal<IDeepInheritanceHelper>();
	private static final ThreadLocal<IClassRedefinitionDelegate> kInstrumentationHelper = new ThreadLocal<IClassRedefinitionDelegate>();

	private ThreadLocalClassHelper()
	{
	}

	public static void setInstrumentedClass(Class classBeingRedefined, ClassLoader loader)
	{
		kInstrumentedClass.set(classBeingRedefined);
		kLoader.set(loader);
		// A new helper is built for each class and its loader. When the feature is off, the old
		// helper is removed, so getDeepInheritanceHelper returns null rather than a stale helper.
		if (isDeepInheritanceEnabled())
			kDeepInheritanceHelper.set(new DeepInheritanceHelper(loader));
		else
			kDeepInheritanceHelper.remove();
	}

	public static void unsetInstrumentedClass()
	{
		// The delegate is not cleared here; only setInstrumentationHelper with null removes it.
		kInstrumentedClass.remove();
		kLoader.remove();
		kDeepInheritanceHelper.remove();
	}

	/**
	 * The agent profile's introscope.autoprobe.deepinheritance.enable, as AutoProbe reads it; on
	 * when there is no agent.
	 */
	private static boolean isDeepInheritanceEnabled()
	{
		try
		{
			// Defaults to true when the agent profile lacks the property.
			return AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty(KAutoProbePropertyFileKeys.kAutoProbeKey_DeepInheritance, true);
		}
		catch (AgentNotAvailableException e)
		{
			return true;
		}
	}

	/**
	 * The class redefinition delegate of the transformation running on this thread; null for none.
	 */
	public static void setInstrumentationHelper(IClassRedefinitionDelegate helper)
	{
		// Null removes the thread's entry instead of storing null.
		if (helper == null)
			kInstrumentationHelper.remove();
		else
			kInstrumentationHelper.set(helper);
	}

	public static IDeepInheritanceHelper getDeepInheritanceHelper()
	{
		// Null when deep inheritance is off, or outside a
		// setInstrumentedClass/unsetInstrumentedClass pair.
		return kDeepInheritanceHelper.get();
	}

	/**
	 * The class of that name as the loader of the class being instrumented sees it, not
	 * initialized; null when it cannot be loaded.
	 */
	public static Class findClass(String reflectionFriendlyName)
	{
		try
		{
			// Passing false means no static initializer runs while the class is being
			// instrumented. With no loader set, the null loader makes the lookup use the bootstrap
			// loader.
			return Class.forName(reflectionFriendlyName, false, kLoader.get());
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (LinkageError e)
		{
			return null;
		}
	}

	public static Class getClass(IClassName className)
	{
		// The same lookup, with the name taken from an IClassName in binary form.
		return findClass(className.getReflectionFriendlyQualifiedNameString());
	}
}
