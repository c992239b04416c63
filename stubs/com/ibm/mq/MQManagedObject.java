// Stands in for the MQ client's base of queue managers and queues: name, open options and the
// attributes an inquiry returns.
package com.ibm.mq;

public class MQManagedObject
{
	public String name = "";
	public int openOptions;

	/**
	 * An integer attribute (20 queue type, 7 definition type); -1 for one this object lacks.
	 */
	protected int getInt(int selector) throws MQException
	{
		return -1;
	}

	/**
	 * A string attribute (2015 queue manager name, 2002 base queue name), padded to length.
	 */
	public String getAttributeString(int selector, int length) throws MQException
	{
		// Unless a subclass overrides getString, every selector fails here, whereas the real class
		// inquires the attribute.
		String value = getString(selector);
		if (value == null)
			throw new MQException(2, 2067, this); // selector error
		StringBuilder b = new StringBuilder(value);
		while (b.length() < length)
			b.append(' ');
		return b.toString();
	}

	String getString(int selector)
	{
		return null;
	}

	public void close() throws MQException
	{
	}
}
