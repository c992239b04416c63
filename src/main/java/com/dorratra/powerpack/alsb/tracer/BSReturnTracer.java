/*
 * Completes the timing of an outbound business-service call whose start BSStartTracer stored in
 * IdStore under an integer hash key; here the key is the hash code of the invoked object. When a
 * start time exists, startTrace records error, response-count and response-time metrics named
 * after the component, and restores the saved cross-process data into the agent's cache. If a
 * dynamic transaction trace filter is present, it builds a trace through reportTrace and hands it
 * on to sendTrace. The error state set in startTrace is read later by both of those methods.
 */
package com.dorratra.powerpack.alsb.tracer;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * startTrace is synchronized because it writes the instance fields BSEventType, errorMessage and
 * factory, which the later steps of the same call read.
 */
public class BSReturnTracer extends AWSTracer implements
		IInvocationDataParameterCallback {

	private static final String kMetricNameDivider = ":";

	/**
	 * Each metric name is the component name, ':', then one of these suffixes; for example
	 * component "X" gives "X:Errors Per Interval".
	 */
	private static final String kResponseTimeMetricDefault = "Average Response Time (ms)";
	private static final String kPerIntervalMetricDefault = "Responses Per Interval";
	private static final String kErrorMetricDefault = "Errors Per Interval";

	protected String fErrorMetric;

	/**
	 * Fetched from the agent on each startTrace that finds a start time, then reused in the same
	 * call for the count and response-time metrics.
	 */
	private DataAccumulatorFactory factory;

	public BSReturnTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Both fields are reset and set in startTrace (synchronized) and read by reportTrace and
	 * sendTrace within the same call.
	 */
	private String BSEventType = "Normal";
	private String errorMessage = null;

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		String component = data.getComponentNameAt(tracerIndex);

	}

	@Override
	public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data) {
		long startTime = 0;
		int responseTime = 0;
		String component = null;
		CorrelationId id = null;
		int _instance;
		try {

			// Every IdStore lookup in this call uses this key, so it must equal the key
			// BSStartTracer stored under, which came from the hash code of that method's second
			// parameter.
			_instance = data.getInvocationObject().hashCode();
			Object outctx = data.getInvocationParameterAsObject(0);
			// Stored on the invocation data so the component name is kept with this tracer index.
			component = formatParameterizedName(data);

			data.setComponentNameAt(component, tracerIndex);

			// getTime4mIdHash returns 0 when there is no entry, so calls BSStartTracer skipped
			// (proxy, colocated or uncached endpoints) record no metrics here.
			startTime = IdStore.getTime4mIdHash(_instance);
			if (startTime != 0) {

				BlameStackSnapshot snap = getComponentTracer().getSnapshot(
						component);
				factory = getAgent().IAgent_getDataAccumulatorFactory();
				ILongIntervalCounterDataAccumulator accumErrorCnt = factory
						.safeGetLongIntervalCounterDataAccumulator(new StringBuilder()
								.append(component)
								.append(":")
								.append((kErrorMetricDefault)).toString());
				// Makes the error metric exist for this component even when no error is counted in
				// this call.
				accumErrorCnt.forceMetricToExist(snap);
				// Reset on each call so the error state of an earlier invocation never reaches
				// reportTrace or sendTrace.
				this.BSEventType = "Normal";
				this.errorMessage = null;
				// A null first parameter, or a probed method whose name contains "Error", is
				// treated as a failure; in the second case the message comes from the third
				// parameter, cast to String.
				if ((outctx == null)
						|| (data.getProbeInformation().getProbeIdentification()
								.getProbeMethodName().contains("Error"))) {
					if (data.getProbeInformation().getProbeIdentification()
							.getProbeMethodName().contains("Error")) {
						this.errorMessage = ((String) data
								.getInvocationParameterAsObject(2));
					} else {
						this.errorMessage = "Error in Business Service";
					}
					// While the accumulator is shut off, BSEventType stays "Normal" for this
					// call.
					if (!accumErrorCnt.IDataAccumulator_isShutOff()) {

						// The incident is counted, a boundary error is noted and the event becomes
						// "ErrorSnapshot" only when flagErrorInManagedApplication accepts the
						// message.
						if (ErrorSnapshotFeatureFactory
								.flagErrorInManagedApplication(this.errorMessage)) {
							getAgent().IAgent_getComponentTracer()
									.noteBoundaryError();
							accumErrorCnt
									.ILongIntervalCounterDataAccumulator_addSingleIncident();
							this.BSEventType = "ErrorSnapshot";
							ALSBUtils
									.getLogger()
									.debug("BSReturnTracer::Errors Per interval count incremented");
						} else {
							this.BSEventType = "Normal";
						}
					}

				}
				// end error snapshot instrumenatiom

				new CorrelationId();
				IAgent _agent = AgentShim.getAgent();

				// Without the data saved at start, only the error metric above is touched and no
				// trace is built.
				SharedCrossProcessData cache_fromstore = IdStore
						.getCorid4mIdHash(_instance);
				if (cache_fromstore != null) {
					SharedCrossProcessData.SerializableSharedCrossProcessData serData = cache_fromstore
							.getOutgoingSerializableInstance();
					SharedCrossProcessData cache = ComponentTracer
							.staticGetCrossProcessDataCache();
					// Copies the saved outgoing data into the agent's current cache, so the
					// correlation and sequence ids read below belong to the call that started.
					cache.syncCache(serData);

					ALSBUtils.getLogger().debug(
							"BSReturnTracer::Start - CorId: " + id);

					ILongIntervalCounterDataAccumulator accumIntervalCnt = factory
							.safeGetLongIntervalCounterDataAccumulator(new StringBuilder()
									.append(component)
									.append(":")
									.append(kPerIntervalMetricDefault)
									.toString());
					if (!accumIntervalCnt.IDataAccumulator_isShutOff()) {
						accumIntervalCnt
								.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}

					IIntegerAverageDataAccumulator accumRespTime = factory
							.safeGetIntegerAverageDataAccumulator(new StringBuilder()
									.append(component)
									.append(":")
									.append((kResponseTimeMetricDefault))
									.toString());

					long stop = System.currentTimeMillis();

					// Wall-clock time since the stored start; for example, a start of 1000 and a
					// stop of 1250 give 250 ms.
					responseTime = (int) (stop - startTime);
					if (!accumRespTime.IDataAccumulator_isShutOff()) {
						accumRespTime
								.IIntegerAggregatingDataAccumulator_recordDataPoint(responseTime);
					}
					ALSBUtils.getLogger().debug(
							"BSReturnTracer::responseTime: " + responseTime);

					// trace the Business VS historical trace filtering
					EnterpriseAgent agent = (EnterpriseAgent) AgentShim
							.getAgent();
					TransactionTraceController traceController = agent
							.getTransactionTraceController();
					// A trace is built only while a dynamic filter is present; the counters above
					// are recorded either way.
					boolean traceOn = traceController
							.getDynamicFilterPresence();
					cache = _agent.IAgent_getComponentTracer()
							.getCrossProcessDataCache();
					if (traceOn) {
						String _CorId = cache.getCorrelationID();
						// The saved data carries two ids: prev_kTxnTraceId becomes the trace's
						// CallerTxnTraceId, and TxnTraceId is sent out as BS_TxnTraceId and also
						// used as the trace's own TxnTraceId.
						String txnid = cache_fromstore
								.getStringParamIn("prev_kTxnTraceId");

						String txnTraceStartTime = String.valueOf(startTime);
						String callertxnid = cache_fromstore
								.getStringParamIn("TxnTraceId");
						cache.addParamOut(
								"BS_TxnTraceId",
								callertxnid);

						String biznamevalue = (String) data
								.get("com.dorratra.powerpack.alsb.BusinessSvcKey");

						String seqId = cache.getSeqID().getSequenceId();
						// The sequence id is stored on the invocation data before the cache's
						// sequence is advanced below.
						data.put("com.dorratra.powerpack.alsb.BSSeqId", seqId);
						reportTrace(responseTime, startTime, _CorId, seqId,
								component, txnid, txnTraceStartTime, callertxnid,biznamevalue);
					}

					// to construct and set correlation id
					cache.incrementSequenceId();
					setCallerInfo(data);

					// Starts a child sequence by appending ":1" to the sequence id as it stands
					// after the increment.
					cache.createSeqID(cache.getSeqID().getSequenceId() + ":1");

				}

			}
			// Drops the entry for this key; an exception earlier in the try block skips this
			// removal.
			IdStore.deleteOutid(_instance);
		} catch (SecurityException e) {
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", e);
		} catch (IllegalArgumentException e) {
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", e);
		} catch (Throwable bomb) {
			ALSBUtils.handleError(getAgent(), "ERROR_IN_BS_TRACER", bomb);
		}
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData metadata, Map parameterMap) {

	}

	/**
	 * Fills the parameter map from the call's ids and error state, then sends the trace. It
	 * returns without sending unless starttime is positive and the component is non-null, which is
	 * checked only after the map is filled.
	 */
	public void reportTrace(long responsetime, long starttime, String corid,
			String seqId, String _component, String txid,
			String txnTraceStartTime, String callertxnid,String ttfilervalue) {

		Map params = new HashMap();
		if (_component != null) {
			params.put("URL", _component);
		}
		// stuff in callertimestamp
		if (txnTraceStartTime != null) {
			params.put("CallerTimestamp", txnTraceStartTime);
		}

		// for now stuff in callertxnid
		if (txid != null) {
			params.put("CallerTxnTraceId", txid);
			params.put("TxnTraceId", callertxnid);
			// Trace Type is added only when a caller trace id is present.
			params.put("Trace Type", this.BSEventType);
		}

		// flag the error etc if snapshot event is found
		if (this.BSEventType.equalsIgnoreCase("ErrorSnapshot")) {
			if (this.errorMessage == null) {
				this.errorMessage = "Error in Business Service";
			}
			params.put("Error Message", this.errorMessage);
			// For error snapshots flagErrorInManagedApplication is called again with the same
			// message that startTrace already passed to it.
			ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(this.errorMessage);
		}
		params.put("CorCrossProcessData", corid);
		params.put("SeqNoCrossProcessData", seqId);
		params.put("NBThreadTxn", "true");
		// businessservice name is stored as a value here
		if ((ttfilervalue != null) && (ttfilervalue.length() > 0)) {
			params.put("businessservice", ttfilervalue);
		}

		long transactionStartTime = 0;
		// For example, a starttime of 0 (no recorded start) or a null component ends the method
		// here.
		if (starttime > 0 && _component != null) {
			transactionStartTime = starttime;
		} else {
			return;
		}
		TransactionComponentData data = new TransactionComponentData(
				_component, transactionStartTime, responsetime, params);
		ALSBUtils
				.getLogger()
				.debug("BSReturnTracer::reportTrace: Sending the trace with Corid.");
		sendTrace(data);
	}

	/**
	 * Adds the trace to the agent only if at least one of the controller's filters accepts it; the
	 * loop stops at the first match, and with zero filters nothing is sent. Failures are logged
	 * through AgentShim instead of being thrown.
	 */
	public void sendTrace(TransactionComponentData trace) {
		boolean passedFilter = false;
		try {

			EnterpriseAgent agent = (EnterpriseAgent) AgentShim.getAgent();
			TransactionTraceController ttc = agent
					.getTransactionTraceController();
			for (int i = 0; i < ttc.getFilterCount(); i++) {
				ITransactionTraceFilter filters = ttc.getFilterAt(i);
				if (filters.ITransactionTraceFilter_passesFilter(trace)) {
					passedFilter = true;
					break;
				}
			}

			if (passedFilter) {
				ALSBUtils.getLogger().debug("Reporting the trace");

				// The boundary error is noted here again, once for each error-snapshot trace that
				// passes a filter.
				if (this.BSEventType.equalsIgnoreCase("ErrorSnapshot")) {
					agent.IAgent_getComponentTracer().noteBoundaryError();
				}
				agent.addTransaction(trace);

			}
		} catch (Exception e) {
			AgentShim.handleError(
					"Correlation: Business Service trace problem: "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Resets the incoming caller node id and node type on the agent's cross-process cache to empty
	 * strings after each traced return.
	 */
	private void setCallerInfo(InvocationData data) {

		SharedCrossProcessData cache = getComponentTracer()
				.getCrossProcessDataCache();
		cache.setIncomingCalledByNodeId("");
		cache.setIncomingCalledByNodeType("");
	}
}
