package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

/**
 * Test tracer standing in for the app-map tracers that name a request by its business transaction:
 * it gets the administrator the way BtcNameHelper does and records, per request URI and query, the
 * name of the business transaction component matched ("none" when none). On a call without
 * parameters (the host's start) it waits until the definitions have arrived.
 */
public class BizTrxNamingTracer extends ASingleInstanceTracerFactory
{
	private final BizDefAdministrator fSupport;

	public BizTrxNamingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fSupport = (BizDefAdministrator) agent.IAgent_getTracerAdministrator()
				.loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		if (data.getInvocationParameterCount() > 0)
			return;
		long deadline = System.currentTimeMillis() + 30000;
		while (!fSupport.isPatternSetInitialized() && System.currentTimeMillis() < deadline)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		if (data.getInvocationParameterCount() == 0)
			return;
		try
		{
			Object request = data.getInvocationParameterAsObject(0);
			String query = (String) request.getClass().getMethod("getQueryString").invoke(request);
			IBizTrx trx = fSupport.getBusinessTransactionComponent(data, false);
			getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator("Business Transactions|" + query + ":Component")
					.IStringEveryEventDataAccumulator_addString(trx == null ? "none" : trx.getBizFullName());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
