package com.dorratra.introscope.agent.trace;

/**
 * A support object shared by tracers, made once by its ITraceSupportFactory.
 */
public interface ITraceSupport
{
}
