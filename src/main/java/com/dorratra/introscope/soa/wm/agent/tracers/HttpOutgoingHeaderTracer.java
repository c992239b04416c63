/*
 * Writes the current outgoing correlation ID into an outgoing HTTP request as a "CorID" header
 * when the probed call finishes. The probed object is expected to have a public
 * setRequestHeader(String, String) method, which is looked up and called by reflection, so no
 * compile-time type is needed. The work is gated by WMUtils.correlationHTTPInsertionEnabled().
 * Failures of the lookup or the call are logged and do not reach the probed code.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class HttpOutgoingHeaderTracer extends ASingleInstanceTracerFactory {

	public HttpOutgoingHeaderTracer(IAgent agent, AttributeListing attributes, ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		Object objHttpContext = null;
		Method mthSetReqHeader;
		try {
			
			// The flag is read on each finish rather than once in the constructor.
			boolean correlationHTTPInsertionEnabled = WMUtils.correlationHTTPInsertionEnabled();
			if (!correlationHTTPInsertionEnabled) {
				WMUtils.getLogger().debug("START:HttpOutgoingHeaderTracer.correlationHTTPInsertionEnabled is " + correlationHTTPInsertionEnabled
								+ ".");
				return;
			}
			
			objHttpContext = data.getInvocationObject();
			// getMethod finds only public methods; if the object has no matching one,
			// NoSuchMethodException goes to the catch and no header is written.
			mthSetReqHeader = objHttpContext.getClass().getMethod("setRequestHeader", new Class[] { String.class, String.class });

			
			WMUtils.getLogger().debug("HttpOutbound.START."+"threadID:"+ Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]CorId:"+ this.getComponentTracer().getCrossProcessDataCache().getCorrelationID() );
			
			// Fetch the Correlation ID
			String strCorrelationId = (new CorrelationId()).getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			WMUtils.getLogger().debug("HttpOutgoingHeaderTracer."+"threadID:"+ Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]CorId:"+strCorrelationId);
			
			WMUtils.getLogger().debug("HttpOutbound.END."+"threadID:"+ Thread.currentThread().getId()+"["+Thread.currentThread().getName()+"]CorId:"+ this.getComponentTracer().getCrossProcessDataCache().getCorrelationID() );
			
			// Insert it in the HTTP Header
			mthSetReqHeader.invoke(objHttpContext, new Object[]{"CorID", strCorrelationId});
		 
		} catch (Exception ex) {

			WMUtils.getLogger().error(ex.getMessage());
			WMUtils.getLogger().debug(ex);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}
	
	 /**
	  * Together with isShutoff returning false, this tracer is never reported as shut off.
	  */
	 public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
	       return ReentrancyLevel.kNone;
	}
	
	 public boolean ITracerFactory_isShutoff(){
	       return false;
	}
}
