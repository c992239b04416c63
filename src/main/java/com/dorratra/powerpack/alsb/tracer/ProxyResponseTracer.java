/*
 * When a traced call finishes, records the invoked object's hash code in ProxyCache. If that
 * object's class name contains "RouterCallback", it also records the full name of the service that
 * the router context in parameter 0 refers to. Nothing happens at trace start. The first name
 * stored for a hash code is kept, and later finishes with the same hash code only log. Throwables
 * go to ALSBUtils.handleError under ERROR_IN_PROXY_TRACER.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

public class ProxyResponseTracer extends AWSTracer {
	public ProxyResponseTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification, Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
	}
	
	/**
	 * Empty on purpose: all work happens once the call has finished.
	 */
	public void ITracer_startTrace(int index, InvocationData itracerdata) {

	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData itracerdata) {
		int hashcode=0;
		Object invObj=null;
		String svcname=null;
		try{
			invObj=itracerdata.getInvocationObject();
			if(invObj!=null)
			{
				hashcode=invObj.hashCode();
				ALSBUtils.getLogger().debug("ProxyResponseTracer:hashcode of "+invObj.getClass().getName()+":"+hashcode);
			}
			else
				ALSBUtils.getLogger().debug("ProxyResponseTracer::Invocation object is NULL");
			
			/*
			 * Only for RouterCallback is parameter 0 the router
			 * context from which the proxy name is read.
			 */
			if(invObj.getClass().getName().contains("RouterCallback"))
			{
				// Parameter 0 is read as the router context only inside this class-name check.
				Object routerCtxObj=itracerdata.getInvocationParameterAsObject(0);
				Object svcref=ALSBMethods.getRouterctxServiceRef(routerCtxObj);
				svcname=(String)ALSBMethods.getFullName(svcref);
				ALSBUtils.getLogger().debug("ProxyResponseTracer::proxyName: "+svcname);
			}
			// The first write wins: once hash 12345 maps to "A", a later finish with hash 12345
			// leaves "A" in place.
			if(ProxyCache.containsHashKey(hashcode))
			{
				ALSBUtils.getLogger().debug("Hashcode already exists!");
			}
			else
			{
				ProxyCache.setProxyName(hashcode, svcname);
			}
			ALSBUtils.getLogger().debug("ProxyResponseTracer::Cache Size:"+ProxyCache.getSize());
		}catch(Throwable bomb)
		{
			ALSBUtils.handleError(getAgent(), "ERROR_IN_PROXY_TRACER", bomb);
		}
	}
	

}
