/*
 * Reports exceptions thrown by a traced web service call, but only when the endpoint-valid Boolean
 * in the invocation data is true, as stored by the SOAP blame tracer at start. Exceptions whose
 * class name contains SOAPException are reported as SOAP faults under the parameterized resource
 * plus SOAP Faults Per Interval. Any other exception is reported with its own message under a
 * counter named by the parameterized name. startTrace does nothing, so all the work happens at
 * finish.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class WSSoapErrorReportingTracer extends ASingleMetricTracerFactory {

	public WSSoapErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, 
								   Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		
	}

	/**
	 * Returns null because counters are fetched by name from the accumulator factory in
	 * finishTrace.
	 */
	protected IDataAccumulator createDataAccumulator(String metricName) {
		return null;
	}
	
	
	public void ITracer_finishTrace(int index, InvocationData data)
	{
		try
		{	
			
			String component = formatParameterizedResource(data);
			if(data.hasInvocationThrownException())
			{
				boolean isvalid = false;
				// A missing flag counts as invalid, so nothing is reported when no earlier tracer
				// checked the endpoint.
				Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
				if(endpt!=null)
				{
					isvalid = ((Boolean)endpt).booleanValue();
				}
				if(isvalid)
				{
					WMUtils.getLogger().debug("WSSoapErrorReportingTracer::endpoint valid");
			
					String errorMessage = null;
					Throwable errorObj = data.getInvocationThrownException();
					
					// The localized message is trimmed before the empty test, so a message made
					// only of spaces counts as empty.
					String faulttext = errorObj.getLocalizedMessage();
					if(faulttext != null)
						faulttext = faulttext.trim();
					String name = null;
					
					// The match is a substring test on the fully qualified class name, so any such
					// class qualifies without being loaded here.
					if((errorObj.getClass().getName()).contains("SOAPException"))
					{
						name = component + ":" + "SOAP Faults Per Interval";
					if(faulttext == null)
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else if(faulttext.equals(""))
						errorMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					else 
						errorMessage = "SOAP Fault:"+faulttext;
				
					// Both branches flag through the general error snapshot factory, and only a
					// recorded snapshot is marked as a boundary error.
					boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordFault==true)
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
					}
					// The counter is incremented for every qualifying exception, whatever the
					// snapshot result.
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					else
					{
						
					// For example, an empty message with component X gives X:SOAP Fault occured,
					// without the SOAP Fault: prefix used in the branch above.
					if(faulttext == null)
						errorMessage = component+":"+"SOAP Fault occured";
					else if(faulttext.equals(""))
						errorMessage = component+":"+"SOAP Fault occured";
					else
						errorMessage = faulttext;
					
					WMUtils.getLogger().debug("WSSoapErrorReportingTracer::error msg:"+errorMessage);
					boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
					if(recordError==true)
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
					}
					
					// Here the counter name is the parameterized name itself, not the resource
					// plus a suffix.
					name = formatParameterizedName(data);
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
				}
			}
		}
		catch (ESEException e)
		{
			// Raised when a counter name is already registered as a different metric type.
			Assertion.wilyFail("Metric type conflict"+e.getMessage());
		}
		catch(Throwable bomb) 
		{
			// Any other Throwable, including errors, goes to the shared handler and is not
			// propagated.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
		}
	}
	
	/**
	 * Does nothing; all reporting happens in finishTrace.
	 */
	public void ITracer_startTrace(int index, InvocationData data)
	{

	
		
	}
	
	}
