/*
 * Decides once, when the class is initialized, whether its own class loader implements the OSGi
 * BundleReference interface, and serves that fixed answer from a singleton.
 */
package com.dorratra.introscope.extension;

/**
 * Tells whether the agent runs inside an OSGi container: its classes then come from a bundle's
 * class loader.
 */
public final class PlatformCheckUtil
{
	private static final String kBundleReference = "org.osgi.framework.BundleReference";
	private static final PlatformCheckUtil kInstance = new PlatformCheckUtil();

	private final boolean fOsgiEnvironment;

	private PlatformCheckUtil()
	{
		fOsgiEnvironment = implementsBundleReference(PlatformCheckUtil.class.getClassLoader());
	}

	public static PlatformCheckUtil getInstance()
	{
		return kInstance;
	}

	public boolean isOsgiEnvironment()
	{
		return fOsgiEnvironment;
	}

	private static boolean implementsBundleReference(ClassLoader loader)
	{
		// The bootstrap loader is represented as null and is never taken for a bundle loader.
		if (loader == null)
			return false;
		// Walks up the loader's superclasses because getInterfaces lists only the interfaces a
		// class declares directly; matching by name avoids needing the OSGi classes on the class
		// path.
		for (Class type = loader.getClass(); type != null; type = type.getSuperclass())
		{
			Class[] interfaces = type.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				if (interfaces[i].getName().equals(kBundleReference))
					return true;
			}
		}
		return false;
	}
}
