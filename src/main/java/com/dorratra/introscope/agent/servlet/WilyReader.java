package com.dorratra.introscope.agent.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * utility class for replaying the stored request stream to readers and input
 * streams obtained from a request after the agent has already read it.
 */
public class WilyReader
{

    /**
     * Replaces the result with a reader or stream over the stored request bytes, if any.
     * @param tracedObject the object that is being traced (ie. the request object)
     * @param originalResult the result from a call made on the tracedObject
     * @return the object to be returned from Introscopes method interception.  Usually the originalResult.
     */
    public static Object substituteResult(final Object tracedObject,
            final Object originalResult)
    {
        //if the call comes from the stream storing code itself, then return.
        try
        {
            // The scan stops replay while the stream-storing code itself reads the request, so
            // that code gets the real body rather than bytes that have not been stored yet.
            if (containsStoreStream())
            {
                return originalResult;
            }

            //get buffered contents of detail stream
            Object request = ServletHelperFactory.getServletHelper(
                tracedObject.getClass().getClassLoader(), AgentShim.getAgent()
                    .IAgent_getModuleFeedback()).getStoredRequestStream(
                                                                        tracedObject);
            // If nothing was stored there is nothing to replay, and the container's own reader or
            // stream is returned.
            if (request == null)
            {
                return originalResult;
            }

            //get the stored buffer (byte array)
            if (originalResult instanceof BufferedReader)

            {
                // The stored bytes are decoded with the request encoding, ISO-8859-1 when the
                // request reports none, as the container's reader does.
                final Reader r = createReader(tracedObject, (byte[]) request);
                // Each call builds a new reader over the same array, so every reader starts at the
                // first stored byte.
                return new BufferedReader(r);
            }
            else if ((originalResult instanceof InputStream)
                    && !originalResult.getClass().getName().equals(
                                                                   "com.dorratra.introscope.agent.servlet.WilyServletInputStream"))
            {
                //we need to wrap this, and return that, so that subsequent calls
                //to request.getStream on the request object operate as expected
                try
                {
                    // The class-name check above keeps an already wrapped WilyServletInputStream
                    // from being wrapped again on later calls.
                    return ServletHelperFactory.getServletHelper(
                        tracedObject.getClass().getClassLoader(),
                        AgentShim.getAgent().IAgent_getModuleFeedback())
                        .getServletInputStream(originalResult,
                            (byte[]) request);
                }
                //if we can't create the servletinputstream for some reason
                //return the orginal object.
                catch (final IOException e)
                {
                    // Logging can itself throw AgentNotAvailableException, so the original result
                    // is returned on both paths.
                    try
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().error(
                            "Error in substitute result for wily reader: "
                                    + e.getMessage());
                        AgentShim.getAgent().IAgent_getModuleFeedback().debug(
                            "Error in substitute result for wily reader", e);
                        return originalResult;
                    }
                    catch (final AgentNotAvailableException e1)
                    {
                        return originalResult;
                    }
                }
                catch (final AgentNotAvailableException e)
                {
                    return originalResult;
                }
            }
            else
            {
                return originalResult;
            }
        }
        catch (final AgentNotAvailableException e)
        {
            // If the agent is unavailable at any step, the intercepted call gets its untouched
            // result.
            return originalResult;
        }
    }

    /**
     * @return a reader over the bytes using the request's character encoding (ISO-8859-1 if none)
     */
    private static Reader createReader(final Object tracedObject, final byte[] bytes)
    {
        final InputStream in = new ByteArrayInputStream(bytes);
        try
        {
            final java.lang.reflect.Method m = tracedObject.getClass().getMethod(
                "getCharacterEncoding");
            m.setAccessible(true);
            final Object enc = m.invoke(tracedObject);
            return new InputStreamReader(in, (enc instanceof String) ? (String) enc : "ISO-8859-1");
        }
        catch (final Exception e)
        {
            // an unreadable or unsupported encoding; use the platform default below
        }
        return new InputStreamReader(in);
    }

    /**
     * @return true if a method whose name contains "storeStream" is on the current call stack
     */
    private static boolean containsStoreStream()
    {
        final StackTraceElement[] elements = Thread.currentThread()
            .getStackTrace();
        // This is a substring match over the whole stack, so any method whose name contains
        // "storeStream" counts.
        for (int i = 0; i < elements.length; i++)
        {
            final StackTraceElement stackTraceElement = elements[i];
            if (stackTraceElement.getMethodName().indexOf("storeStream") >= 0)
            {
                return true;
            }
        }
        return false;
    }

}
