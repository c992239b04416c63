/*
 * Holds one parameter rule as immutable, serializable data: the constructor sets every field once
 * and the getters return them unchanged, so a rule can travel inside a TransactionComponent's
 * parameter array and be read back field by field.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.Serializable;

/**
 * One identifying parameter rule of a transaction component: the parameter's type (URL, QUERY,
 * COOKIE, POST, HTTP, X_WTG_INFO), its name and value pattern, the action on the value (1 simple
 * match, 2 name not exists, 3 regex value) and the kind of name (0 literal, 1 and 3 regex).
 */
public class BizObjectIDParam implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fType;
	private final String fName;
	private final String fPattern;
	private final int fAction;
	private final int fNameType;
	private final boolean fNameCaseSensitive;
	private final boolean fValueCaseSensitive;

	/**
	 * Nothing is checked. Null strings and any action or name-type code are stored exactly as
	 * given, so readers must handle codes outside the documented values.
	 */
	public BizObjectIDParam(String type, String name, String pattern, int action, int nameType, boolean nameCaseSensitive, boolean valueCaseSensitive)
	{
		fType = type;
		fName = name;
		fPattern = pattern;
		fAction = action;
		fNameType = nameType;
		fNameCaseSensitive = nameCaseSensitive;
		fValueCaseSensitive = valueCaseSensitive;
	}

	public String getType()
	{
		return fType;
	}

	public String getName()
	{
		return fName;
	}

	public String getPattern()
	{
		return fPattern;
	}

	public int getAction()
	{
		return fAction;
	}

	public int getNameType()
	{
		return fNameType;
	}

	public boolean isNameCaseSensitive()
	{
		return fNameCaseSensitive;
	}

	public boolean isValueCaseSensitive()
	{
		return fValueCaseSensitive;
	}
}
