/*
 * Extends the map-enabling tracer so that a service reaches the parent's start and finish handling
 * only if ServiceFilter accepts it and the BPCache "exclude-service" entry does not name it.
 * Before delegating, the start callback may take a "CorID" value from the request parameter and
 * pass it to new CorrelationId(value, true), unless BPCache "corid-from-idata" is "N". Start
 * records its decision as the Boolean "exclude-service" in the invocation data, and finish
 * delegates only when that value is true.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extensions.trace.MapEnablingTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ServiceMapEnablingTracer extends MapEnablingTracer {

	public ServiceMapEnablingTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData context) {
		Boolean excludeService = (Boolean)context.get("exclude-service");
		// A null value, left when startTrace returned early, skips the parent's finish, which
		// keeps it paired with the parent's start.
		if(excludeService != null
				&& excludeService){
				super.ITracer_finishTrace(tracerIndex, context);
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try{
			Object invocationObject = data.getInvocationObject();
			if(invocationObject == null || !ServiceFilter.isServiceInteresting(invocationObject.toString(),null)){
				return;
			}
			
			
			
				try{
					String serviceNamesToFilterOut = (String)BPCache.get("exclude-service");
					// Matching is case-insensitive against the single name stored in BPCache; the
					// value is not split into several names.
					if(serviceNamesToFilterOut != null && serviceNamesToFilterOut.equalsIgnoreCase(invocationObject.toString())){
						return;
					}
						boolean correlationFromIdata = true;
						Object objCorrelationFromIdata = BPCache.get("corid-from-idata");
						if(objCorrelationFromIdata != null && objCorrelationFromIdata.toString().equals("N")){
							correlationFromIdata =false;
						}					
						if(correlationFromIdata){
							Object requestIData = data.getInvocationParameterAsObject(0);
							// A String parameter is skipped; other objects are queried for the
							// "CorID" key through WMUtils.invokeGetOnValuesEmulator.
							if(requestIData != null && !(requestIData instanceof String)){
								
								Object objCorIdFound=WMUtils.invokeGetOnValuesEmulator(new Object[]{requestIData,"CorID"});
			                    
								if(objCorIdFound != null){
									String cacheCorrelationId = (String) objCorIdFound.toString();
										WMUtils.getLogger().debug("ServiceMapEnablingTracer.CorrelationId FOUND IN IDATA::"+cacheCorrelationId);
									CorrelationId cid = new CorrelationId(cacheCorrelationId, true);
								}
							}
						}
				}catch(Exception e){
					// A failure in the correlation lookup is logged but does not stop delegation:
					// the flag is still set, and the parent's start still runs.
					WMUtils.getLogger().error(e.getMessage());
					WMUtils.getLogger().debug(e);
			}
			data.put("exclude-service",new Boolean(true));
			super.ITracer_startTrace(tracerIndex, data);
		}catch(Exception ex){
			WMUtils.getLogger().error(ex.getMessage());
		    WMUtils.getLogger().debug(ex);
		}
	}

}
