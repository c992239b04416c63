// Stands in for the webMethods Integration Server's web service consumer: it sends the SOAP request in the pipeline to an operation of the web service descriptor the pipeline names (its provider here is in the same server) and puts the response in the pipeline.
package com.wm.app.b2b.server.ws;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

public class WebServiceConsumer
{
	/**
	 * The pipeline holds "wsdName", "wsdOperationName" and "soapRequestData"; the response goes
	 * under "soapResponseData".
	 */
	public static void invoke(IData pipeline)
	{
		String name = ValuesEmulator.getString(pipeline, "wsdName");
		WebServiceDescriptor descriptor = Namespace.getWSDesc(NSName.create(name));
		if (descriptor == null)
			throw new IllegalArgumentException("no web service descriptor " + name);
		String operation = ValuesEmulator.getString(pipeline, "wsdOperationName");
		SoapMessage response;
		if (descriptor.findBinder(operation) == null)
		{
			SoapBody body = new SoapBody();
			body.setFault(new SoapFault("no operation " + operation));
			response = new SoapMessage(body);
		}
		else
		{
			IData request = new IData();
			ValuesEmulator.put(request, "soapRequestData", ValuesEmulator.get(pipeline, "soapRequestData"));
			response = new WebServiceProvider(descriptor, operation).process(request);
		}
		ValuesEmulator.put(pipeline, "soapResponseData", response);
	}
}
