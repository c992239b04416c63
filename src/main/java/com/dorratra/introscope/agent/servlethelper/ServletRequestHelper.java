/*
 * Reads a request's whole body into memory, returns it later for the same request, and wraps
 * stored bytes in a replayable input stream. The application name is the context path, and it is
 * given only for HTTP requests.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.servlet.WilyServletInputStream;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.util.adt.WeakIdentityHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The servlet helper, defined in each application's class loader by the servlet helper factory.
 * The request bodies it stores are kept per thread, keyed by the request object, and marked on the
 * request's attributes: a container reuses its request objects, and clears their attributes, so a
 * body kept for an earlier request on the same object is not handed out for a later one.
 */
public class ServletRequestHelper implements IServletRequestHelper
{
    private static final String kStoredBodyAttribute = "com.dorratra.introscope.agent.servlethelper.storedBody";

    private final PostMaps fPostMaps = new PostMaps();

    public byte[] storeStream(Object request) throws IOException
    {
        InputStream in = ((ServletRequest) request).getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to end of stream in 4096-byte chunks and holds the whole body in memory. The
        // original stream is used up, so the body can only be read again through the stored bytes.
        for (int n; (n = in.read(buffer)) != -1;)
            body.write(buffer, 0, n);
        byte[] bytes = body.toByteArray();
        ((WeakIdentityHashMap) fPostMaps.get()).put(request, bytes);
        ((ServletRequest) request).setAttribute(kStoredBodyAttribute, bytes);
        return bytes;
    }

    public Object getStoredRequestStream(Object request)
    {
        Object bytes = ((WeakIdentityHashMap) fPostMaps.get()).get(request);
        // Both copies must be the same array by reference. A reused request whose attributes were
        // cleared, or that holds another array, gets null even while the thread's map still has an
        // entry.
        if (bytes == null || !(request instanceof ServletRequest) || ((ServletRequest) request).getAttribute(kStoredBodyAttribute) != bytes)
            return null;
        return bytes;
    }

    public Object getServletInputStream(Object originalStream, byte[] body) throws IOException
    {
        // originalStream is not used; the replay comes from body alone, and a null body throws
        // IOException.
        return new WilyServletInputStream(body);
    }

    public String getApplicationName(Object request, Object servlet)
    {
        if (!(request instanceof HttpServletRequest))
            return null;
        return ((HttpServletRequest) request).getContextPath();
    }
}
