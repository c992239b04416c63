/*
 * Replays a byte array as a ServletInputStream by delegating reads to an in-memory stream. It
 * supports blocking reads only, always reports ready, and is finished once every byte has been
 * read.
 */
package com.dorratra.introscope.agent.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A servlet input stream over a request body the agent has already read and stored.
 */
public class WilyServletInputStream extends ServletInputStream
{
    private final ByteArrayInputStream fBody;

    public WilyServletInputStream(byte[] body) throws IOException
    {
        // A null body is refused here, at construction, rather than on the first read.
        if (body == null)
            throw new IOException("No stored request body");
        fBody = new ByteArrayInputStream(body);
    }

    public int read()
    {
        return fBody.read();
    }

    public int read(byte[] buffer, int offset, int length)
    {
        return fBody.read(buffer, offset, length);
    }

    public int available()
    {
        return fBody.available();
    }

    public boolean isFinished()
    {
        // An empty body counts as finished from the start.
        return fBody.available() == 0;
    }

    public boolean isReady()
    {
        return true;
    }

    public void setReadListener(ReadListener readListener)
    {
        throw new IllegalStateException("The stored request body is read synchronously");
    }
}
