// Stands in for the webMethods Integration Server's web service provider endpoint, one per inbound SOAP request: it runs the service that the descriptor binds to the request's SOAP action on the request's first body element and answers with the service's output or a SOAP fault.
package com.wm.app.b2b.server.ws;

import java.util.Iterator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public class WebServiceProvider
{
	private final WebServiceDescriptor wsd;
	private final String soapAction;
	/** The request, then the response. */
	private SoapMessage soapMessage;

	public WebServiceProvider(WebServiceDescriptor descriptor, String action)
	{
		wsd = descriptor;
		soapAction = action;
	}

	/**
	 * Answers the request under "soapRequestData" in the pipeline; the response goes under
	 * "soapResponseData".
	 */
	public SoapMessage process(IData pipeline)
	{
		soapMessage = (SoapMessage) ValuesEmulator.get(pipeline, "soapRequestData");
		Iterator<IData> elements = soapMessage.getSOAPBody().examineAllBodyElements();
		String service = wsd.findBinder(soapAction);
		SoapBody body = new SoapBody();
		try
		{
			body.addBodyElement(Service.doInvoke(NSName.create(service), elements.hasNext() ? elements.next() : new IData()));
		}
		catch (ServiceException e)
		{
			body.setFault(new SoapFault(e.getMessage()));
		}
		soapMessage = new SoapMessage(body);
		ValuesEmulator.put(pipeline, "soapResponseData", soapMessage);
		return soapMessage;
	}
}
