/*
 * Reads an incoming "CorID" HTTP request header at the start of a probed request handler and
 * passes its value to new CorrelationId(value, true). When the probe sits on a method named
 * _process, only HTTPInvokeHandler is handled, and only for services that ServiceFilter accepts.
 * The protocol state, its request header and the field value are all reached by reflection. The
 * whole path is gated by WMUtils.correlationHTTPReadEnabled().
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class InvokeHandlerTracer extends ASingleInstanceTracerFactory {

	public InvokeHandlerTracer(IAgent agent, AttributeListing attributes,
			ProbeIdentification id, Object obj) {
		super(agent, attributes, id, obj);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Object objProtocolState = null;

		try {

			boolean correlationHTTPReadEnabled = WMUtils.correlationHTTPReadEnabled();
			if (!correlationHTTPReadEnabled) {
				WMUtils.getLogger().debug( "correlationHTTPReadEnabled is "
					+ correlationHTTPReadEnabled + ".");
				return;
			}
			
            
            
            
            ProbeIdentification probeIdentification = data.getProbeInformation().getProbeIdentification();
            String strProbeMethodName = probeIdentification.getProbeMethodName();
            String strClassname = probeIdentification.getProbeClassName();
            // Probe identity picks the path: _process on any other class returns at once, _process
            // on HTTPInvokeHandler is filtered by service name, and any other method name falls
            // through to header reading with no filter.
            if(strProbeMethodName.equals("_process") && !strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler")){
            	return;
            }
            else if(strProbeMethodName.equals("_process") && strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler")){
            	 // Parameter 2 is expected to have a public no-argument getValue(). The toString()
            	 // of its result is the name given to ServiceFilter, and a null result skips the
            	 // filter so the header is still read.
            	 Object objNSName = data.getInvocationParameterAsObject(2);
            	 Method nsGetMthd = objNSName.getClass().getMethod("getValue",null);
                 Object  strServiceName = nsGetMthd.invoke(objNSName,null);
                 if(strServiceName != null && !ServiceFilter.isServiceInteresting(strServiceName.toString(),null)){
	                    return;
	              }
            }
         // Fetch the protocol state Object
			objProtocolState = data.getInvocationParameterAsObject(0);
			
			// Call getRequestHeader
			Method mthRequestHeader = objProtocolState.getClass().getMethod("getRequestHeader", null);
			Object objRequestHeader = mthRequestHeader.invoke(objProtocolState,null);

			// Fetch the Correlation ID
			Method mthFieldValue = objRequestHeader.getClass().getMethod("getFieldValue",new Class[] { String.class });
			
			// A null field value leaves the correlation untouched; the constructed CorrelationId
			// below is not kept, so its effect comes from the constructor.
			Object objCorrelationId = mthFieldValue.invoke(objRequestHeader,new Object[] { "CorID" });

			// Register the incoming correlation ID
			if (objCorrelationId != null) {
				String strIncomingCorrelationId = objCorrelationId.toString();
				CorrelationId cid = new CorrelationId(
					strIncomingCorrelationId, true);
			}

		} catch (NoSuchMethodException nsEx) {
			
				// A missing reflective method at any step is logged only at debug level; any other
				// Throwable, errors included, is logged at error level below.
				WMUtils.getLogger().debug("Unable to extract the Inbound Correlation due to some incompatibilities:"+nsEx.getMessage());
			
			
		} catch (Throwable t) {
			WMUtils.getLogger().error(t.getMessage());
			WMUtils.getLogger().debug(t);
		}
	}

	 public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
	       return ReentrancyLevel.kNone;
	}
	 public boolean ITracerFactory_isShutoff(){
	       return false;
	}
}
