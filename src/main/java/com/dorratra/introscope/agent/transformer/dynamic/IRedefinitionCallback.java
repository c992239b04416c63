package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Handed to an asynchronous redefinition by its caller.
 */
public interface IRedefinitionCallback
{
}
