/*
 * When a traced activity call ends with an exception, this tracer sends an error snapshot, marks
 * the current transactions with the error, increments an error metric and logs the message at
 * debug level. The metric goes through ErrorFeature when the invocation has no cursor, and
 * otherwise through a per-component errors repository built by TibcoTracerUtil. Trace start and
 * normal returns do nothing.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

public class ActivityErrorTracer extends ASingleMetricTracerFactory
{
    private static final String tracerName = "ActivityErrorTracer";

    public ActivityErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected IDataAccumulator createDataAccumulator(String arg0)
    {
        return null;
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        if (data.hasInvocationThrownException())
        {
            Throwable e = data.getInvocationThrownException();
            String component = formatParameterizedResource(data);
            // The snapshot, the transaction decoration and the debug log all share this "resource:
            // message" text. A null message shows as "null".
            String errorMessage = component + ": " + e.getMessage();
            ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
            ErrorFeature.decorateTransactionsWithError(data, errorMessage);

            // The cursor decides which metric path is used, so only one of the two branches
            // increments for a given error.
            if (data.getCursor() == null) {
                ErrorFeature.incrementErrorMetric(data);
            } else {
                IRepository errorsRepository = TibcoTracerUtil.createErrorsRespository(component, getDataAccumulatorFactory());
                TibcoTracerUtil.updateErrorMetric(errorsRepository, data);
            }

            TibcoBWUtils.getLogger().debug(this.tracerName + errorMessage);
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {

    }
}
