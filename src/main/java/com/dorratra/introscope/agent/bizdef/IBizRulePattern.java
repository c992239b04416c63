/*
 * Exposes only the parameter type the rule is checked against.
 */
package com.dorratra.introscope.agent.bizdef;

/**
 * One rule of a business transaction definition, on the parameters of one type.
 */
public interface IBizRulePattern
{
	public IBizParameterType getType();
}
