/*
 * Unchecked wrapper that carries only a cause, so providers can rethrow checked failures without
 * declaring them.
 */
package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

/**
 * A provider failed at something its caller cannot recover from.
 */
public class BaseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public BaseException(Throwable cause)
    {
        super(cause);
    }
}
