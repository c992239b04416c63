/*
 * At the start of processMessage, when SOAP correlation reading is enabled and the shared
 * cross-process cache has no correlation id yet, reads the CorID attribute of each
 * WSCorIDSOAPHeader element in the incoming SOAP header. Each value is used to build a
 * CorrelationId, and the element is then removed from the header. Any Throwable is passed to
 * ALSBUtils.handleError, so the traced call is not interrupted.
 */
package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapTracer extends AWSTracer 
{
	/**
	 * Holds the same namespace and local name that the header search below uses as literal
	 * strings.
	 */
	private static final QName kCOR_HEADER_QNAME = new QName("http://www.wilytech.com/", "WSCorIDSOAPHeader");
	public static final String corattrname = "CorID";
	public static final String mtdname_selectChildren = "selectChildren";
	public static final String mtdname_getSOAPHeader = "getHeader";
	public static final String mtdname_getDomNode = "getDomNode";
	public static final String mtdname_selectAttribute = "selectAttribute";

	public SoapTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) 
	{
		super(agent, attributeListing, probeIdentification, sample);
	}

	public void ITracer_finishTrace(int traceIndex, InvocationData data) 
	{			
	}

	public void ITracer_startTrace(int traceIndex, InvocationData data) 
	{
		boolean correlationenabled = ALSBUtils.correlationSOAPReadEnabled();
		if (correlationenabled)
		{
			ALSBUtils.getLogger().debug("\nSTART:SoapTracer::ITracer_startTrace:");
			ProbeIdentification probIdentification = data.getProbeInformation().getProbeIdentification();

			String corId=null;
			try 
			{
				IAgent _agent = AgentShim.getAgent();
				SharedCrossProcessData cache = _agent.IAgent_getComponentTracer().getCrossProcessDataCache();
				// An id already in the cache wins, and in that case the SOAP header is left as it
				// is.
				if(cache.getCorrelationID() == null){
					if(probIdentification.getProbeMethodName().equalsIgnoreCase("processMessage")){
						Object objMsgContext = data.getInvocationParameterAsObject(0);
						// The SOAP header object and its DOM node are reached through reflection,
						// in the same way SoapOutTracer does on the outgoing side.
						Object objHeaders = ALSBUtils.invokeMethodOnObject(objMsgContext,
								mtdname_getSOAPHeader);
						Class clsXMLObject=objHeaders.getClass();
						Method mthd_getHeaderDomNode=clsXMLObject.getMethod(mtdname_getDomNode);
						Object objNodeHeader=mthd_getHeaderDomNode.invoke(objHeaders);
						if(objNodeHeader!=null)
						{
							Element soapHeader=(Element)objNodeHeader;
							NodeList soapWsCorHeaders=soapHeader.getElementsByTagNameNS("http://www.wilytech.com/", "WSCorIDSOAPHeader");
							if(soapWsCorHeaders!=null)
							{
								for(int i=0;i<soapWsCorHeaders.getLength();i++)
								{
									Element soapCorhdr=(Element)soapWsCorHeaders.item(i);
									Attr coridAttr=soapCorhdr.getAttributeNode(corattrname);
									// A missing CorID attribute gives a null coridAttr, and the
									// exception from getValue goes to the Throwable catch below.
									corId=coridAttr.getValue();
									if(corId!= null)
									{
										// With several matching elements, a CorrelationId is built
										// for each one in document order.
										new CorrelationId(corId);
									}
									else
									{
										// A null value still produces a CorrelationId, built with
										// no argument.
										new CorrelationId();
									}
									// Removing the element takes the correlation header out of the
									// message before it is processed further.
									soapHeader.removeChild(soapCorhdr);
								}
							}
						}
					}

				}
			} catch (Throwable bomb) {
				ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
			}

			ALSBUtils.getLogger().debug("\nEND:SoapTracer::ITracer_startTrace:");

		}             
	}
}
