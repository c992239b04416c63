/*
 * Keeps one mutable feature object per thread, created on first use. Tracers write to it through
 * the static methods, and readers see it through the read-only interface. All access touches only
 * the calling thread's object, so no locking is needed. A later backendTouched in the same frame
 * overwrites the host and port of an earlier one.
 */
package com.dorratra.introscope.agent.probe.net;

/**
 * Hands out the backend feature of the current thread. A backend tracer that knows the host and
 * port it calls records them; the start of the thread's next blame frame forgets them.
 */
public final class DefaultBackendFeatureFactory
{
	private static final ThreadLocal sFeatures = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new DefaultBackendFeature();
		}
	};

	private DefaultBackendFeatureFactory()
	{
	}

	public static IDefaultBackendFeature getFeatureForCurrentThread()
	{
		return (IDefaultBackendFeature) sFeatures.get();
	}

	/**
	 * The current thread's most recent blame frame calls the backend at host and port.
	 */
	public static void backendTouched(String host, int port)
	{
		DefaultBackendFeature feature = (DefaultBackendFeature) sFeatures.get();
		feature.fHost = host;
		feature.fPort = port;
	}

	/**
	 * A blame frame starts on the current thread: it has touched no backend yet.
	 */
	public static void blameFrameStarted()
	{
		// A null host is what marks the feature as untouched; the port is zeroed as well.
		backendTouched(null, 0);
	}

	private static final class DefaultBackendFeature implements IDefaultBackendFeature
	{
		private String fHost;
		private int fPort;

		public boolean backendWasTouchedInMostRecentBlameFrame()
		{
			return fHost != null;
		}

		public String getHost()
		{
			return fHost;
		}

		public int getPort()
		{
			return fPort;
		}
	}
}
