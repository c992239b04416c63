// Stand-in for a mediation flow of the enterprise service bus: it takes the message of a JMS export (onMessage) and runs the flow's operation on its body.
package com.ibm.ws.sibx.mediation;

import com.ibm.ws.sib.api.jms.impl.JmsTextMessageImpl;

public class MediationFlow
{
	private final String fOperation;
	private String fLastResult;

	public MediationFlow(String operation)
	{
		fOperation = operation;
	}

	public void onMessage(JmsTextMessageImpl message)
	{
		fLastResult = invoke(fOperation, message.getText());
	}

	/**
	 * The operation "uppercase" turns the body to upper case; any other leaves it as it is.
	 */
	public String invoke(String operation, String body)
	{
		return "uppercase".equals(operation) ? body.toUpperCase() : body;
	}

	public String getLastResult()
	{
		return fLastResult;
	}
}
