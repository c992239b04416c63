// Stand-in for the WSRP consumer's proxy portlet: a portlet on a page whose markup a remote
// producer renders; it sends the producer a markup request for its portlet handle.
package com.bea.wsrp.consumer.controls;

import com.bea.netuix.servlets.controls.page.Page;
import com.bea.wsrp.config.ProducerInfo;

import standin.portal.Control;
import standin.portal.WsrpProducer;
import weblogic.servlet.internal.ServletRequestImpl;

public class ProxyPortlet extends Control
{
	private final String fPortletHandle;
	private final ProducerInfo fProducerInfo;
	private final WsrpProducer fProducer;
	private final String fConsumerHost;

	public ProxyPortlet(String title, String definitionLabel, String portletHandle, ProducerInfo producerInfo,
		WsrpProducer producer, String consumerHost)
	{
		super(title, definitionLabel);
		fPortletHandle = portletHandle;
		fProducerInfo = producerInfo;
		fProducer = producer;
		fConsumerHost = consumerHost;
	}

	public Page getParentPage()
	{
		return (getParent() instanceof Page) ? (Page) getParent() : null;
	}

	public String getPortletHandle()
	{
		return fPortletHandle;
	}

	private ProducerInfo getProducerInfo()
	{
		return fProducerInfo;
	}

	public void render(StringBuilder out)
	{
		super.render(out);
	}

	/**
	 * The producer's markup for the portlet, asked at the markup port beside the producer's WSDL.
	 */
	protected String renderContent()
	{
		String wsdl = getProducerInfo().getWsdlUrl();
		String base = wsdl.substring(0, wsdl.lastIndexOf('/'));
		StringBuilder markup = new StringBuilder();
		fProducer.service(fPortletHandle, new ServletRequestImpl(base + "/wsrp-wlp-ext-1.0/markup", "/producer", fConsumerHost), markup);
		return " [" + markup + "]";
	}
}
