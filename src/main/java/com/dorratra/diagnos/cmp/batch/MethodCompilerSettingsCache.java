/*
 * Creates one MethodSpanningCache of fixed size and always returns that same instance, so all
 * holders of this object share one cache.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.properties.IndexedProperties;

/**
 * What method compilation keeps between methods: the method-spanning cache.
 */
public class MethodCompilerSettingsCache
{
	private static final int kMethodSpanningCacheSize = 1000;

	private final MethodSpanningCache fMethodSpanningCache;

	/**
	 * The properties are not used. Only the log reaches the cache.
	 */
	public MethodCompilerSettingsCache(IndexedProperties properties, ICompilerLog log)
	{
		fMethodSpanningCache = new MethodSpanningCache(log, kMethodSpanningCacheSize);
	}

	public MethodSpanningCache getMethodSpanningCache()
	{
		return fMethodSpanningCache;
	}
}
