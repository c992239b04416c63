/*
 * Reads a correlation GUID from a fixed request attribute through the decorator's reflective
 * invoke helpers. When there is none, it stores a new random UUID string there, so that later
 * calls on the same request return that value.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.servletheaderdecorator.ServletHeaderDecorator;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.UUID;

/**
 * The correlation GUID of a servlet request, kept as a request attribute and reached through the
 * decorator's reflective method cache, so that no javax.servlet type is linked here.
 */
public final class GUIDUtilsReflected
{
	static final String kGuidAttributeName = "com.dorratra.decorator.guid";

	private GUIDUtilsReflected()
	{
	}

	/**
	 * The GUID already set on the request, or a new one, which is then set on it; the response is
	 * not changed.
	 */
	public static String findOrGenerateAndSetGuidWithReflection(Object request, Object response, InvocationData data)
	{
		Object guid = PPAbstractTracer.invoke1ArgReturnsObject(request, data, ServletHeaderDecorator.kiMethod_getAttribute,
				kGuidAttributeName, String.class);
		// A missing attribute, a non-String value or an empty string all count as no GUID and get
		// replaced.
		if (guid instanceof String && ((String) guid).length() > 0)
			return (String) guid;
		String newGuid = UUID.randomUUID().toString();
		PPAbstractTracer.invokeReturnsVoid(request, data, ServletHeaderDecorator.kiMethod_setAttribute,
				new Object[] { kGuidAttributeName, newGuid }, new Class[] { String.class, Object.class });
		return newGuid;
	}
}
