package com.dorratra.introscope.agent.trace.servlet;

import java.io.IOException;

/**
 * Agent-to-application helper for servlet requests. Implementations are loaded beside the
 * application's servlet classes, so that they can use javax.servlet directly.
 */
public interface IServletRequestHelper
{
	/**
	 * Reads the whole body of the request through its own input stream and keeps it for the
	 * current thread, so that the application can read it again; the bytes, or null if none.
	 */
	public byte[] storeStream(Object request) throws IOException;

	/**
	 * The body kept by storeStream for this request on the current thread, or null.
	 */
	public Object getStoredRequestStream(Object request);

	/**
	 * A servlet input stream over the stored body, in place of the given original stream.
	 */
	public Object getServletInputStream(Object originalStream, byte[] body) throws IOException;

	/**
	 * The context path of the request's web application ("" for the root context), or null.
	 */
	public String getApplicationName(Object request, Object servlet);
}
