package com.dorratra.introscope.agent.bizdef;

/**
 * The kind of operation a rule performs on a parameter's name or value; operation types compare by
 * their text.
 */
public interface IBizOperationType
{
}
