package com.dorratra.introscope.agent.blame;

/**
 * The kind of a stack kept beside the blame stack; stacks compare their kind by identity.
 */
public interface IStackType
{
}
