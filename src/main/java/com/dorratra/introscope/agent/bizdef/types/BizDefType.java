package com.dorratra.introscope.agent.bizdef.types;

import com.dorratra.introscope.agent.bizdef.IBizParameterType;

public final class BizDefType implements IBizParameterType
{
	public static final BizDefType kBizHttpPostParamType = new BizDefType("POST");
	public static final BizDefType kBizHttpCookieType = new BizDefType("COOKIE");
	public static final BizDefType kBizHttpHeaderType = new BizDefType("HTTP");
	public static final BizDefType kBizXWtgType = new BizDefType("XWTG");
	public static final BizDefType kBizHttpPathType = new BizDefType("PATH");
	public static final BizDefType kBizHttpPortType = new BizDefType("PORT");
	public static final BizDefType kBizHttpServerType = new BizDefType("HOST");
	public static final BizDefType kBizHttpURLType = new BizDefType("URL");
	public static final BizDefType kBizHttpURLQueryType = new BizDefType("QUERY");
	
	

	
	private final String fType;
	private final transient int hashcode;
	
	/**
	 * Matching is by reference, so only the very same String instance as a constant's (such as an
	 * identical literal, which Java interns) returns that constant. Any other string yields a new
	 * instance, and a null type fails in the constructor.
	 */
	public static BizDefType getInstance(String type) {
		
		if (type == kBizHttpPostParamType.getType())
			return kBizHttpPostParamType;
		else if (type == kBizHttpCookieType.getType())
			return kBizHttpCookieType;
		else if (type == kBizHttpHeaderType.getType())
			return kBizHttpHeaderType;
		else if (type == kBizXWtgType.getType())
			return kBizXWtgType;
		else if (type == kBizHttpPathType.getType())
			return kBizHttpPathType;
		else if (type == kBizHttpPortType.getType())
			return kBizHttpPortType;
		else if (type == kBizHttpServerType.getType())
			return kBizHttpServerType;
		else if (type == kBizHttpURLType.getType())
			return kBizHttpURLType;
		else if (type == kBizHttpURLQueryType.getType())
			return kBizHttpURLQueryType;
		else
			return new BizDefType(type);
	}
	
	private BizDefType(String type) {
		fType = type;
		// Computed once because fType never changes. This throws NullPointerException when type is
		// null.
		hashcode = fType.hashCode();
	}
	
	public String getType()
	{
		return fType;
	}
	
	public String toString()
	{
		return fType;
	}

	/**
	 * compare against either another BizDefType or a String. The equals implementation compares the String
	 * value of the BizDefType to the input String
	 */
	public boolean equals(Object otherObject)
	{
		if (otherObject instanceof BizDefType)
		{
			return testEqualityBizDefType(otherObject);
		}
		else if (otherObject instanceof String)
		{
			return testEqualityString(otherObject);
		}
		else
		{
			// send it to string and compare them
			return emergencyEquals(otherObject);
		}
	}

	/**
	 * True only for the very same String instance, not for a distinct string with equal text.
	 */
	private boolean testEqualityString(Object otherObject)
	{
		// since all references to the same type are identical, we can just use a
		// reference equality operator to determine equality here
		return fType == otherObject;
	}

	private boolean testEqualityBizDefType(Object otherObject)
	{
		// since all references to the same type are identical, we can just use a
		// reference equality operator to determine equality here
		return fType == ((BizDefType) otherObject).fType;
	}

	/**
	 * A null argument becomes null here, which String.equals treats as unequal, so the result is
	 * false.
	 */
	private boolean emergencyEquals(Object otherObject)
	{
		final String str = otherObject == null ? null : otherObject.toString();
		return fType.equals(str);
	}

	/**
	 * Instances that compare equal hold the same fType, so they share this hash.
	 */
	public int hashCode()
	{
		return hashcode;
	}
}
