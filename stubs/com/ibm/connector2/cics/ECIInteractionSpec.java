// Stands in for the CICS resource adapter's ECI interaction spec: the program to call and the sizes
// of the commarea sent and of the reply.
package com.ibm.connector2.cics;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec
{
	private static final long serialVersionUID = 1L;

	int fCommareaLength;
	int fReplyLength;
	String fFunctionName;
	String fTranName;
	int fInteractionVerb = SYNC_SEND_RECEIVE;

	public void setCommareaLength(int commareaLength)
	{
		fCommareaLength = commareaLength;
	}

	public void setReplyLength(int replyLength)
	{
		fReplyLength = replyLength;
	}

	public void setFunctionName(String functionName)
	{
		fFunctionName = functionName;
	}

	public void setTranName(String tranName)
	{
		fTranName = tranName;
	}

	/**
	 * @param verb SYNC_SEND (no reply read), SYNC_SEND_RECEIVE or SYNC_RECEIVE
	 */
	public void setInteractionVerb(int verb)
	{
		fInteractionVerb = verb;
	}
}
