package com.dorratra.introscope.agent.trace.cas;

/**
 * The identity of a blame component: calls with equal components share their transaction element
 * and so their metrics.
 */
public interface IBlameComponent
{
}
