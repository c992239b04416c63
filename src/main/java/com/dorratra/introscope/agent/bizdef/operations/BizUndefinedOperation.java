package com.dorratra.introscope.agent.bizdef.operations;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.introscope.agent.bizdef.IBizOperationType;
import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation used for the undefined name type and match action; it matches everything.
 * @see com.dorratra.introscope.agent.bizdef.patternDef.BizHttpRulePattern
 */
public class BizUndefinedOperation implements IBizAction, IBizNameType
{
	private final String fName = "UNDEFINED_OPERATION";
	public static final Object kUndefinedNameCheck = new Object();
	/**
	 * One shared list holding a single sentinel entry, filled once when the class loads, so the
	 * name check below can report a match without building a list on each call.
	 */
	private static final ArrayList kUndefinedNameCheckList = new ArrayList( 1 );
	static
	{
		kUndefinedNameCheckList.add(kUndefinedNameCheck);
	}
	private IBizOperationType fType;
	
	public BizUndefinedOperation(IBizOperationType type)
	{
		fType = type;
	}
	
	/**
	 * @see IBizAction#matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitivity)
	 */
	public boolean matches(BizDefEncapsulatedPattern pattern, String value, boolean caseSensitivity)
	{
		return true;
	}
	
	/**
	 * @see IBizAction#matches(Object parameter, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern, CaseSensitiveMap parameters, boolean caseSensitivity, boolean valueCaseSensitivity)
	 */
	public boolean matches(Object parameter, BizDefEncapsulatedPattern name, BizDefEncapsulatedPattern pattern, CaseSensitiveMap parameters, boolean caseSensitivity, boolean valueCaseSensitivity)
	{
		return true;
	}
	
	public IBizOperationType getType()
	{
		return fType;
	}

	/**
	 * @see IBizNameType#matches(BizDefEncapsulatedPattern name, CaseSensitiveMap parameters, boolean caseSensitivity, boolean valueCaseSensitivity)
	 */
	public List matches(BizDefEncapsulatedPattern name, CaseSensitiveMap parameters, boolean caseSensitivity, boolean valueCaseSensitivity)
	{
		// With no parameter map there is nothing to match and the result is null. Otherwise the
		// single sentinel entry is returned, so every name counts as present.
		return (parameters == null) ? null : kUndefinedNameCheckList;
	}
	
	public String toString()
	{
		return fName;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else
		{
			// Equality compares text forms. toString always returns the same constant, so every
			// instance equals every other, whatever its type field holds.
			return this.toString().equals(obj.toString());
		}
	}
	
	public int hashCode()
	{
		return this.toString().hashCode();
	}
}
