// Stand-in for the service bus's listener of an outbound call: it is told the response, or the error, when the business service answers.
package com.bea.wli.sb.transports;

import com.bea.wli.sb.pipeline.MessageContext;

public interface TransportSendListener
{
	public void onReceiveResponse(MessageContext response);

	public void onError(MessageContext response, String errorCode, String errorMessage);
}
