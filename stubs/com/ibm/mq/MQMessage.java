// Stands in for the MQ client's message: header, named properties and a body of text lines or one
// serialized object.
package com.ibm.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class MQMessage extends MQMsg2
{
	private Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private ByteArrayOutputStream fBody = new ByteArrayOutputStream();
	private int fOffset;

	public void writeString(String s) throws IOException
	{
		// This stub always encodes UTF-8, whereas the real writeString converts to the message's
		// characterSet.
		fBody.write(s.getBytes("UTF-8"));
	}

	public void writeObject(Object o) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream(fBody);
		out.writeObject(o);
		out.flush();
	}

	/**
	 * The body from the data offset up to the next line end, or null at its end.
	 */
	public String readLine() throws IOException
	{
		byte[] data = fBody.toByteArray();
		if (fOffset >= data.length)
			return null;
		int end = fOffset;
		// Here lines end only at \n and are decoded as UTF-8, whereas the real readLine also ends
		// them at \r or \r\n and converts from the characterSet.
		while (end < data.length && data[end] != '\n')
			end++;
		String line = new String(data, fOffset, end - fOffset, "UTF-8");
		fOffset = Math.min(end + 1, data.length);
		return line;
	}

	public void setDataOffset(int offset)
	{
		fOffset = offset;
	}

	public int getDataLength()
	{
		return fBody.size() - fOffset;
	}

	public void setStringProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public String getStringProperty(String name) throws MQException
	{
		Object value = properties.get(name);
		if (value == null)
			throw new MQException(2, 2471, this); // property not available
		return value.toString();
	}

	public void deleteProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * A copy, as the queue manager delivers it: header, properties and body.
	 */
	MQMessage copy()
	{
		MQMessage m = new MQMessage();
		m.messageId = messageId.clone();
		m.correlationId = correlationId.clone();
		m.replyToQueueName = replyToQueueName;
		m.userId = userId;
		m.format = format;
		m.report = report;
		m.persistence = persistence;
		m.priority = priority;
		m.expiry = expiry;
		m.feedback = feedback;
		m.messageType = messageType;
		m.putDateTime = putDateTime;
		m.properties = new Hashtable<String, Object>(properties);
		byte[] data = fBody.toByteArray();
		m.fBody.write(data, 0, data.length);
		return m;
	}

	void copyInto(MQMessage target)
	{
		MQMessage c = copy();
		target.messageId = c.messageId;
		target.correlationId = c.correlationId;
		target.replyToQueueName = c.replyToQueueName;
		target.userId = c.userId;
		target.format = c.format;
		target.report = c.report;
		target.persistence = c.persistence;
		target.priority = c.priority;
		target.expiry = c.expiry;
		target.feedback = c.feedback;
		target.messageType = c.messageType;
		target.putDateTime = c.putDateTime;
		target.properties = c.properties;
		target.fBody = c.fBody;
		target.fOffset = 0;
	}
}
