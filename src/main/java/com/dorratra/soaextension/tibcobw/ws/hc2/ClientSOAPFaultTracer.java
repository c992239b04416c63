/*
 * Reports exceptions thrown by a traced client call as errors, and also as SOAP faults when the
 * exception carries fault data that can be read by reflection. updateCustomMetricsIfAny is the
 * entry point. When the call threw, it hands the start element to processError. processError first
 * sends the fault snapshot, decoration and fault metric when a fault string is found. It then
 * always sends the error snapshot, decoration and error metric. constructTransactionElement builds
 * the faulted blame element with an errors repository and SOAP-fault metrics. getBlameComponent
 * picks the blame component by the component name joined with the SOAP-fault suffix.
 */
package com.dorratra.soaextension.tibcobw.ws.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ClientSOAPFaultTracer extends BlamePointTracer
{

	public boolean soapFlag = false;

	/**
	 * Read once when the tracer is built, so later changes to the logger's debug level do not
	 * affect this instance.
	 */
	boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

	public ClientSOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Reports the thrown exception as an error and, if it carries SOAP fault data, also as a fault.
	 */
	private void processError( InvocationData data, String component, WilyTransactionElement start) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		String objString=null;
		// The thrown exception goes to a reflective accessor, and a null result from it skips the
		// whole fault branch.
		Object error = data.getInvocationThrownException();
		Object fData = TibcoReflectionCache.getM_getData(error);

		if (fData!=null)
		{ 
			// The string-value method is looked up for this fault-data object and invoked with no
			// arguments. Reflection failures propagate to the catch in updateCustomMetricsIfAny.
			Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(fData);
			Object fDataObj= M_Attribute.invoke(fData, KConstants.EMPTY_OBJECT_ARRAY);

			if (fDataObj!=null)
			{   objString=(String)(fDataObj);
			}
			// soapFlag is only written when fault data exists; otherwise it keeps the value from
			// an earlier call.
			if( objString != null)
				soapFlag = true;
			else
				soapFlag = false;

			if (soapFlag){

				// With component "OrderService" and fault text "Invalid input", the message reads
				// "SOAP Fault: OrderService: Invalid input".
				String errorMessage = "SOAP Fault" + ": " + start.getComponentName() + ": " +  objString;				
				if (isDebugEnabled)TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - SOAP Fault Message: "+errorMessage);
				FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
				FaultFeature.decorateTransactionsWithFault(data, errorMessage);		        

				// The fault metric needs the faulted element type that constructTransactionElement
				// returns; any other start element gets only the snapshot and decoration.
				if( start instanceof FaultedBlameTransactionElement) {						
					FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement) start;
					FaultFeature.incrementFaultMetric( faultelem, data);
				}
			}       				
		}
		// Runs whether or not fault data was found, so a SOAP fault is reported both as a fault
		// and as an error. A thrown value that is not a Throwable fails this cast and ends in the
		// caller's catch.
		Throwable errorNew = (Throwable) error;

		// For example, "OrderService: java.io.IOException: timeout".
		String errorMessage = component + ": " + errorNew.getClass().getName() + ": " +  errorNew.getMessage();
		if (isDebugEnabled)TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - Error Message: "+errorMessage);

		ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
		ErrorFeature.decorateTransactionsWithError(data, errorMessage);

		ErrorFeature.incrementErrorMetric( start, data);

	}

	protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,ITransactionElement parent,
			IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation info)
	{

		Map agentMetrics = new HashMap();

		// For example, "OrderService" gives "OrderService:Errors Per Interval".
		String errPerIntName =  componentName + ":" + "Errors Per Interval";
		AgentMetric[] errorMetric = this.createErrorsMetric(errPerIntName);

        CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory( true);
        IRepository errorsSds = new SharedDataStructure2(wrapper);
        agentMetrics.put(errorsSds, errorMetric);
        // Only the errors repository is created; the backend, client, duration and fault
        // repositories are passed as null.
        IRepository expIntBkndSds = null, expIntClientSds = null, avgDurSds = null,     
        faultSds = null;

        // Fault metric names reuse the suffix defined in SOAPFaultTracer, giving for example
        // "OrderService:SOAP Faults Per Interval".
        String spName = componentName  + ":" + SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL;        
        AgentMetric[] spMetrics = this.createErrorsMetric(spName);                

        return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, 
        		start, agentMetrics, expIntBkndSds, expIntClientSds, avgDurSds, errorsSds, faultSds, info, spMetrics);
	}

	protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data)
	{       	
		// Calls that returned normally report nothing here.
		if(data.hasInvocationThrownException())
		{
			try
			{	

				String componentName = start.getComponentName();
				processError(data, componentName, start);
			}
			catch( Throwable bomb)
			{
				// Any failure while reading fault data or reporting, including reflection errors,
				// goes to handleError instead of leaving this method.
				TibcoBWUtils.handleError( getAgent(), "ERROR_IN_CLIENT_SOAPFAULT_TRACER", bomb);
			}
		}

	}

	@Override
	protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data)
	{
		Object key = getBlameKey(data);
		ABlameComponent result = ABlameComponent.getInstance(key);
		return result;

	}

	protected Object getBlameKey(InvocationData data)
	{	
		// Uses the same key format as SOAPFaultTracer, for example "OrderService|SOAP Faults Per
		// Interval", and getBlameComponent looks the component up by this key.
		return getComponentName(data) + '|' + SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL;

	}
	

}
