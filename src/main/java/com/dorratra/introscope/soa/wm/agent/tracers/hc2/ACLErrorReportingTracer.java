/*
 * Extends BlamePointTracer so that a traced call is recorded only when it ends with an exception.
 * ITracer_startTrace does nothing. ITracer_finishTrace opens the blame point itself after the
 * exception, reports the error through ErrorFeature and then closes the blame point through the
 * superclass. constructTransactionElement builds the element for that blame point and attaches an
 * errors metric kept in a repository of its own.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class ACLErrorReportingTracer extends BlamePointTracer
{
	public ACLErrorReportingTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public final void ITracer_finishTrace (int tracerIndex, InvocationData data)
	{
		try
		{
	
			// Calls that return normally leave no trace at all, because the blame point is opened
			// only inside this branch.
			if (data.hasInvocationThrownException())
			{
				// Must run before the ErrorFeature calls and the superclass finish, so that the
				// element exists when the error decorates the transactions and when it is closed.
				super.doStartBlamePointTrace(tracerIndex, data);
	
				Throwable error = (Throwable) data.getInvocationThrownException();
	
				// Combines the second argument with the exception; for example, an argument "svc"
				// and an IllegalStateException("bad") produce "svc:
				// java.lang.IllegalStateException: bad". A null argument or message appears as
				// "null".
				String errorMessage = data.getInvocationParameterAsObject(1 ) + ": " + error.getClass().getName() + ": " + error.getMessage();
	
				ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, super.getAgent());
				ErrorFeature.decorateTransactionsWithError(data, errorMessage);
				ErrorFeature.incrementErrorMetric(data);
				// Closes the blame point opened above, so the two calls always run in pairs on the
				// same tracerIndex and data.
				super.ITracer_finishTrace(tracerIndex, data);
	
			}
	
		}
		catch (Throwable bomb)
		{
			// Any Throwable, including one from ErrorFeature, is reported here and not passed back
			// to the traced code.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
			WMUtils.getLogger().error("Error in ACLErrorReportingTracer:" + bomb.getMessage());
			bomb.printStackTrace();
		}
	}

	@Override
	public void ITracer_startTrace (int tracerIndex, InvocationData data)
	{
	}

	/**
	 * No work is done when the element's trace ends.
	 */
	public void doOnEndTrace (int tracerIndex, InvocationData data, ITransactionElement element)
	{
	}

	/**
	 * Positions the start cursor on the given transaction element.
	 * 
	 * @param tracerIndex
	 * @param data
	 * @param element
	 */
	public void doOnStartTrace (int tracerIndex, InvocationData data, ITransactionElement element)
	{
		data.setStartCursorAt(element, tracerIndex);
	}

	/**
	 * Creates the transaction element for this tracer, combining the SDS
	 * metric and the timeslice errors metric inside the same element.
	 */
	public WilyTransactionElement constructTransactionElement (Object key, String metricName, int blamePointTracerLabel,
			boolean withErrors, ITransactionElement parent, IBlameTransactionElement prevElement,
			IBlameTransactionElement startElement, ProbeInformation probeInformation)
	{
		WilyTransactionElement result;
	
		// Holds exactly one entry, mapping the errors repository to its metric array.
		Map metrics = new HashMap(1);
	
		IRepository errorsSds = null;
	
		/*
		 * Create the timeslice metric for the errors data
		 */
		AgentMetric errorsMetric[] = createErrorsMetric(getErrorsMetricName(metricName));
	
		/*
		 * Create the SDS metric
		 */
		errorsSds = super.getSharedRepositoryNoSharedStructure(true);
		// The repository from getSharedRepositoryNoSharedStructure is used both as the map key and
		// as the SDS argument of the element below.
		metrics.put(errorsSds, errorsMetric);
	
		// The errors flag is passed as true whatever value withErrors holds, and the map built
		// above supplies the element's only metrics.
		result = new WilyTransactionElement(key, metricName, blamePointTracerLabel, true, parent, prevElement,
				startElement, metrics, null, null, null, errorsSds, null, probeInformation, false, false);
	
		return result;
	}

}
