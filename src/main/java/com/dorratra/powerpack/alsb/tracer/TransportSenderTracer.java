/*
 * When the traced call finishes, reads endpoint details from invocation parameter 1 by reflection
 * through ALSBUtils.invokeMethodOnObject. These are its first URI, the full name of its service
 * reference and its inbound flag. It stores them in the per-thread TransportSenderCache under the
 * hash code of the invoked object. Trace start does nothing.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.net.URI;

public class TransportSenderTracer extends AWSTracer {

	public TransportSenderTracer(IAgent paramIAgent,AttributeListing paramAttributeListing,ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,paramObject);
	}


	@Override
	public void ITracer_finishTrace(int index, InvocationData itracerdata) {
		try{
			int hashcode=itracerdata.getInvocationObject().hashCode();
			Object endpt=itracerdata.getInvocationParameterAsObject(1);
			String bsname=null;
			URI[] uris=null;
			String uri=null;
			boolean inbound=false;
			// When parameter 1 is null, an entry is still stored with a null name, a null URI and
			// inbound false.
			if(endpt!=null)
			{
				uris=(URI[])ALSBUtils.invokeMethodOnObject(endpt, "getURI");
				// Only the first URI is kept; an empty array leaves uri null.
				if(uris.length!=0)
				uri=uris[0].toString();
				Object serviceRef=ALSBUtils.invokeMethodOnObject(endpt, "getServiceRef");
				bsname=(String)ALSBMethods.getFullName(serviceRef);
				Boolean isInbounds=(Boolean)ALSBUtils.invokeMethodOnObject(endpt, "isInbound");
				inbound=isInbounds.booleanValue();
				endpt=null;
			}
			ALSBUtils.getLogger().debug("TransportSenderTracer::BSName:"+bsname+"Inbound:"+inbound);
			//Fill in data in EndpointCache
			EndpointCache epcache=new EndpointCache();
			epcache.setBsname(bsname);
			epcache.setUri(uri);
			epcache.setInbound(inbound);
			TransportSenderCache.setEndpoint(hashcode, epcache);
			
		}catch(Throwable bomb){
			ALSBUtils.handleError(getAgent(), "ERROR_IN_TRANSPORT_TRACER", bomb);
		}

	}

	@Override
	public void ITracer_startTrace(int index, InvocationData itracerdata) {
		
	}

}
