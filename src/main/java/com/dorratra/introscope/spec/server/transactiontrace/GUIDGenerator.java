/*
 * Hands out one shared instance whose generateKey returns a fresh random UUID string on every
 * call. The instance holds no state.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.UUID;

/**
 * Makes keys unique across processes and time, e.g. to identify a transaction trace.
 */
public class GUIDGenerator
{
	private static final GUIDGenerator sInstance = new GUIDGenerator();

	public static GUIDGenerator getInstance()
	{
		return sInstance;
	}

	public String generateKey()
	{
		return UUID.randomUUID().toString();
	}
}
