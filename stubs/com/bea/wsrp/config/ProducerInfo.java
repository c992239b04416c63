// Stand-in for the WSRP consumer's record of a remote producer: its handle and WSDL URL.
package com.bea.wsrp.config;

public class ProducerInfo
{
	private final String fProducerHandle;
	private final String fWsdlUrl;

	public ProducerInfo(String producerHandle, String wsdlUrl)
	{
		fProducerHandle = producerHandle;
		fWsdlUrl = wsdlUrl;
	}

	public String getProducerHandle()
	{
		return fProducerHandle;
	}

	public String getWsdlUrl()
	{
		return fWsdlUrl;
	}
}
