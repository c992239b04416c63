// Stands in for the MQ JMS provider's message: the JMS header fields and the named properties, which
// a received message's sender set and which are read-only while propertiesReadOnly is set.
package com.ibm.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

public class JMSMessage
{
	private boolean propertiesReadOnly;
	private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();
	private String fMessageID;
	private String fCorrelationID;
	private int fDeliveryMode = 2;
	private int fPriority = 4;
	private long fExpiration;
	private long fTimestamp;
	private Destination fReplyTo;

	public String getJMSMessageID()
	{
		return fMessageID;
	}

	public void setJMSMessageID(String id)
	{
		fMessageID = id;
	}

	public String getJMSCorrelationID()
	{
		return fCorrelationID;
	}

	public void setJMSCorrelationID(String id)
	{
		fCorrelationID = id;
	}

	public int getJMSDeliveryMode()
	{
		return fDeliveryMode;
	}

	public void setJMSDeliveryMode(int deliveryMode)
	{
		fDeliveryMode = deliveryMode;
	}

	public int getJMSPriority()
	{
		return fPriority;
	}

	public void setJMSPriority(int priority)
	{
		fPriority = priority;
	}

	public long getJMSExpiration()
	{
		return fExpiration;
	}

	public void setJMSExpiration(long expiration)
	{
		fExpiration = expiration;
	}

	public long getJMSTimestamp()
	{
		return fTimestamp;
	}

	public void setJMSTimestamp(long timestamp)
	{
		fTimestamp = timestamp;
	}

	public Destination getJMSReplyTo()
	{
		return fReplyTo;
	}

	public void setJMSReplyTo(Destination replyTo)
	{
		fReplyTo = replyTo;
	}

	/**
	 * An int property; one not set fails as Integer.parseInt(null) does.
	 */
	public int getIntProperty(String name)
	{
		Object value = fProperties.get(name);
		return (value instanceof Integer) ? ((Integer) value).intValue() : Integer.parseInt(value == null ? null : value.toString());
	}

	/**
	 * This stub takes any property name, null included, whereas the JMS API rejects a null or
	 * empty name with IllegalArgumentException.
	 */
	public void setIntProperty(String name, int value) throws JMSException
	{
		checkWritable();
		fProperties.put(name, Integer.valueOf(value));
	}

	public String getStringProperty(String name)
	{
		Object value = fProperties.get(name);
		return (value == null) ? null : value.toString();
	}

	public void setStringProperty(String name, String value) throws JMSException
	{
		checkWritable();
		fProperties.put(name, value);
	}

	public Enumeration<String> getPropertyNames()
	{
		return Collections.enumeration(fProperties.keySet());
	}

	private void checkWritable() throws JMSException
	{
		if (propertiesReadOnly)
			throw new MessageNotWriteableException("The message's properties are read-only");
	}
}
