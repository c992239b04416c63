// Stands in for the MQ JMS provider's session over a connection to an MQ queue manager: a JMS queue
// is opened as the MQ queue of that name, and a JMS message travels as an MQ message whose data
// carries the message's properties (one "s name=value" or "i name=value" line each), an empty line
// and the text.
package com.ibm.mq.jms;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.JMSException;

import com.ibm.jms.JMSMessage;
import com.ibm.jms.JMSTextMessage;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;

public class MQSession
{
	// the JMS connection the session was made by; none for a session on a queue manager connection
	private Object connection;
	private MQQueueManager qm;
	private String resolvedQmName;

	MQSession(MQQueueManager qm)
	{
		this.qm = qm;
		resolvedQmName = qm.name;
	}

	public MQQueue createQueue(String queueName)
	{
		return new MQQueue(queueName);
	}

	public JMSTextMessage createTextMessage(String text)
	{
		JMSTextMessage message = new JMSTextMessage();
		message.setText(text);
		return message;
	}

	com.ibm.mq.MQQueue open(MQQueue destination, int openOptions) throws JMSException
	{
		try
		{
			return qm.accessQueue(destination.getQueueName(), openOptions);
		}
		catch (MQException e)
		{
			throw failure(e);
		}
	}

	static JMSException failure(Exception e)
	{
		JMSException j = new JMSException(e.getMessage());
		j.setLinkedException(e);
		return j;
	}

	static MQMessage toMQMessage(JMSMessage message) throws IOException
	{
		MQMessage m = new MQMessage();
		StringBuilder data = new StringBuilder();
		for (Enumeration<String> names = message.getPropertyNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			String value = message.getStringProperty(name);
			boolean isInt = true;
			try
			{
				message.getIntProperty(name);
			}
			catch (NumberFormatException e)
			{
				isInt = false;
			}
			data.append(isInt ? "i " : "s ").append(name).append('=').append(value).append('\n');
		}
		data.append('\n');
		if (message instanceof JMSTextMessage && ((JMSTextMessage) message).getText() != null)
			data.append(((JMSTextMessage) message).getText());
		m.writeString(data.toString());
		return m;
	}

	static JMSTextMessage toJMSMessage(MQMessage m) throws IOException, JMSException
	{
		// Every message comes back as a text message with only its properties, text, id and
		// timestamp set; the MQ JMS provider also carries headers such as the correlation ID and
		// reply-to queue.
		JMSTextMessage message = new JMSTextMessage();
		String line;
		while ((line = m.readLine()) != null && line.length() != 0)
		{
			int eq = line.indexOf('=');
			String name = line.substring(2, eq);
			if (line.startsWith("i "))
				message.setIntProperty(name, Integer.parseInt(line.substring(eq + 1)));
			else
				message.setStringProperty(name, line.substring(eq + 1));
		}
		StringBuilder text = new StringBuilder();
		while ((line = m.readLine()) != null)
			text.append(text.length() == 0 ? "" : "\n").append(line);
		message.setText(text.toString());
		message.setJMSMessageID(id(m.getMessageId()));
		message.setJMSTimestamp(m.getPutTimeMillis());
		return message;
	}

	static String id(byte[] messageId)
	{
		StringBuilder b = new StringBuilder("ID:");
		for (int i = 0; i < messageId.length; i++)
			b.append(String.format("%02x", Integer.valueOf(messageId[i] & 0xFF)));
		return b.toString();
	}
}
