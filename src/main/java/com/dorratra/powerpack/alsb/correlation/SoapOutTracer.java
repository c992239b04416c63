package com.dorratra.powerpack.alsb.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.powerpack.alsb.ALSBMapNodeCache;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.AWSTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * At the start of a traced call, writes the outgoing correlation id into a WSCorIDSOAPHeader
 * element in the SOAP header of the message context passed as parameter 0. It acts only when SOAP
 * insertion is enabled and ALSBMapNodeCache holds the type "6". An existing element has its CorID
 * attribute replaced. Otherwise a new element is created through the XML object's inherited
 * add_element_user method and then given its namespace and CorID attributes. Errors are logged
 * with their message only.
 */
public class SoapOutTracer extends AWSTracer{
	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
	private static final String kCOR_HEADER_NS = "http://www.wilytech.com/";
	public static final String corattrname = "CorID";
	public static final String mtdname_getSOAPHeader = "getHeader";
	public static final String mtdname_getDomNode = "getDomNode";
	
	
	public SoapOutTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sample) 
	{		
		super(agent, attributeListing, probeIdentification, sample);
	}
	
	public void ITracer_finishTrace(int traceIndex, InvocationData data) 
	{
	}

	public void ITracer_startTrace(int traceIndex, InvocationData data) 
	{
		boolean correlationenabled = ALSBUtils.correlationSOAPInsertionEnabled();
		if (correlationenabled && "6".equalsIgnoreCase(ALSBMapNodeCache.getType()))
		{
            ALSBUtils.getLogger().debug("START:SoapOutTracer.ITracer_startTrace()");
            try 
            {
            	Object objMsgContext = data.getInvocationParameterAsObject(0);
    			// getHeader and getDomNode are called through reflection, so the XML object types
    			// are never referenced at compile time.
    			Object objHeaders = ALSBUtils.invokeMethodOnObject(objMsgContext, mtdname_getSOAPHeader); 
				Class clsXMLObject=objHeaders.getClass();
				Method mthd_getHeaderDomNode=clsXMLObject.getMethod(mtdname_getDomNode);
				Object objNodeHeader=mthd_getHeaderDomNode.invoke(objHeaders);
				Element wilyElement=null;
				// A null DOM node leaves the header untouched.
				if(objNodeHeader!=null)
				{
					Element soapHeader=(Element)objNodeHeader;
				// The id is fetched before the header is searched, so the same value is used
				// whether the element is updated or created.
				String Id = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
				NodeList x=soapHeader.getElementsByTagNameNS(kCOR_HEADER_NS, kCOR_HEADER_NAME);
				x=soapHeader.getElementsByTagNameNS(kCOR_HEADER_NS, kCOR_HEADER_NAME);
				Attr corid=null;
				if(x!=null)
				{
					if(x.item(0)!=null){
						wilyElement=(Element)x.item(0); //There is only one corid element at a time.
						corid=wilyElement.getAttributeNode(corattrname);
						// An existing element without a CorID attribute gives a null corid, and
						// the resulting NullPointerException ends the call in the catch below.
						corid.setNodeValue(Id);
					}
					else{
						// add_element_user is looked up three superclasses above the node's class
						// with getDeclaredMethod. setAccessible lets it be invoked even when it is
						// not public.
						Class cls_Xobj=objNodeHeader.getClass().getSuperclass().getSuperclass().getSuperclass();
						Method mthd_add_element_user=cls_Xobj.getDeclaredMethod("add_element_user", new Class[]{QName.class});
						mthd_add_element_user.setAccessible(true);
						Object returnvalue = mthd_add_element_user.invoke(objNodeHeader, new Object[]{new QName(kCOR_HEADER_NAME)});
						// The element was added with a QName that has no namespace, so it is found
						// under the empty namespace before being given an xmlns attribute.
						NodeList temp=soapHeader.getElementsByTagNameNS("", kCOR_HEADER_NAME);
						wilyElement=(Element)temp.item(0);
						wilyElement.setAttribute("xmlns", kCOR_HEADER_NS);
						wilyElement.setAttribute(corattrname, Id);
						// Under the DOM rules, appending a node that is already in this header
						// first removes it, so the element ends up as the header's last child.
						soapHeader.appendChild(wilyElement);
					}
				}
            }
			}
            catch (Exception e) 
            {
            	ALSBUtils.getLogger().error(e.getMessage());
            } 
            
            ALSBUtils.getLogger().debug("END:SoapOutTracer.ITracer_startTrace()");
		}    
	}
}
