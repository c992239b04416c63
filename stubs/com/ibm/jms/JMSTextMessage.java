// Stands in for the MQ JMS provider's text message.
package com.ibm.jms;

public class JMSTextMessage extends JMSMessage
{
	private String fText;

	public String getText()
	{
		return fText;
	}

	public void setText(String text)
	{
		// This stub never makes the text read-only, unlike a received real JMS text message.
		fText = text;
	}
}
