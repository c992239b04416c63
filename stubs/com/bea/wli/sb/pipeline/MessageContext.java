// Stand-in for the service bus's message context: the message a pipeline works on, plain or a SOAP envelope with its header.
package com.bea.wli.sb.pipeline;

import org.apache.xmlbeans.XmlObject;

public class MessageContext
{
	private static final String kHeaderPath = "declare namespace s='http://schemas.xmlsoap.org/soap/envelope/' ./s:Envelope/s:Header";

	private final String fPayload;
	private final XmlObject fEnvelope;

	public MessageContext(String payload)
	{
		fPayload = payload;
		fEnvelope = null;
	}

	/**
	 * A SOAP message.
	 */
	public MessageContext(XmlObject envelope)
	{
		fPayload = null;
		fEnvelope = envelope;
	}

	/**
	 * The SOAP header, or null for a message that has none.
	 */
	public XmlObject getHeader()
	{
		XmlObject[] header = (fEnvelope == null) ? new XmlObject[0] : fEnvelope.selectPath(kHeaderPath);
		return (header.length == 0) ? null : header[0];
	}

	/**
	 * The message as it goes on the wire: a SOAP envelope as its header and body are now.
	 */
	public String getPayload()
	{
		return (fEnvelope == null) ? fPayload : fEnvelope.xmlText();
	}
}
