package com.dorratra.introscope.agent.transformer;

/**
 * Something that rewrites classes for the agent: a whole class file or one method at a time.
 */
public interface ITransformer
{
}
