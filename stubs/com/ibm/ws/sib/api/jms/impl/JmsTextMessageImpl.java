// Stand-in for the messaging engine's JMS text message: a body and named object properties (getObjectProperty, setObjectProperty), on which the CorID travels.
package com.ibm.ws.sib.api.jms.impl;

import java.util.HashMap;
import java.util.Map;

public class JmsTextMessageImpl
{
	private final String fText;
	private final Map<String, Object> fProperties = new HashMap<String, Object>();

	public JmsTextMessageImpl(String text)
	{
		fText = text;
	}

	public String getText()
	{
		return fText;
	}

	public Object getObjectProperty(String name)
	{
		return fProperties.get(name);
	}

	/**
	 * Any value is stored here; under JMS, setObjectProperty accepts only String and the boxed
	 * primitive types and throws MessageFormatException for anything else.
	 */
	public void setObjectProperty(String name, Object value)
	{
		fProperties.put(name, value);
	}
}
