package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Looks at the code of loaded classes for the Enterprise Manager.
 */
public interface ICodeIntrospectionService
{
}
