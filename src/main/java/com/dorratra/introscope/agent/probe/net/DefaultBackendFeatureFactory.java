package com.dorratra.introscope.agent.probe.net;

/**
 * Hands out the backend feature of the current thread. No network probe of this tree records a
 * backend into it yet, so it reports none.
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
