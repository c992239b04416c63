package com.dorratra.introscope.agent.trace;

/**
 * One call on a thread's stack of traced calls, as the hc2 tracers' hooks receive it; the
 * InvocationData of the call.
 */
public interface IStackElement
{
}
