/*
 * Holds one filter as immutable, serializable data. Only the name and value have getters here. The
 * operator and value-type codes are kept and serialized with the object.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Serializable;

/**
 * A condition on the transaction components the Enterprise Manager returns: the named field
 * (agentName, prevAgentName, IDParamType) compared, by the operator code, with the value (for
 * IDParamType a comma-separated list of parameter types).
 */
public class SearchFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fName;
	private final int fOperator;
	private final int fValueType;
	private final String fValue;

	/**
	 * Stores the arguments as given. The operator and value-type codes are not checked against any
	 * range.
	 */
	public SearchFilter(String name, int operator, int valueType, String value)
	{
		fName = name;
		fOperator = operator;
		fValueType = valueType;
		fValue = value;
	}

	public String getName()
	{
		return fName;
	}

	public String getValue()
	{
		return fValue;
	}
}
