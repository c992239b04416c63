// Stand-in for a mediation flow of the enterprise service bus: it takes the message of a JMS export (onMessage) and runs the request flow of the flow's operation on its body.
package com.ibm.ws.sibx.mediation;

import com.ibm.ws.sib.api.jms.impl.JmsTextMessageImpl;
import com.ibm.wsspi.sibx.mediation.flow.MediationFlowKey;

public class MediationFlow
{
	private final MediationComponent fComponent;
	private final MediationFlowKey fKey;
	private String fLastResult;

	public MediationFlow(MediationComponent component, MediationFlowKey key)
	{
		fComponent = component;
		fKey = key;
	}

	public void onMessage(JmsTextMessageImpl message)
	{
		fLastResult = invokeRequestFlow(fKey, message.getText(), fComponent);
	}

	/**
	 * Runs the request flow of the key's operation in the component on the body.
	 */
	public String invokeRequestFlow(MediationFlowKey key, String body, MediationComponent component)
	{
		return invoke(key.getOperationName(), body);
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
