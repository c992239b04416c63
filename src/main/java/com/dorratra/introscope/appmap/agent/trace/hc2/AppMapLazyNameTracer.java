/*
 * Lazily pushes an AppMap owner name onto the shared cross-process data, at most once per
 * transaction cache. The name is computed only if the name helper invokes the supplied callback.
 * replay_crossProcess does the push when cross-process support is not required, and
 * ITracer_startTrace does it when it is. Both set the transaction-cache flag, so a second call in
 * the same transaction returns early. startTrace also records the name at its tracer index so that
 * finishTrace can pop the matching entry.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.ICallbackOnLazyPushOwnerName;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

public class AppMapLazyNameTracer extends AppMapApplicationNameTracer implements IOSGiClassPlugin {
	public AppMapLazyNameTracer() {
		super();
	}

	public AppMapLazyNameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void replay_crossProcess(final InvocationData data, SharedCrossProcessData crosscache) {
		// When cross-process support is required, the push is left to ITracer_startTrace, which
		// returns early in the opposite case.
		if ( AppMapService.isCrossProcessSupportRequired() ) {
			return;
		}
		
		final VirtualStack.TransactionCache cacheTransaction = VirtualStack.getTransactionCache();
		if (cacheTransaction.fHasAlreadyCheckedAppMapLazyName) {
			return;		//already lazy pushed
		}
		
		// The cross-process cache must exist before it is handed to the helper, which reads it via
		// getSharedCrossProcessData.
		data.ensureCrossProcessCache();
		getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(), new ICallbackOnLazyPushOwnerName() {
			
			// Runs only when the helper calls it, so name formatting and the agent triplet push
			// are skipped when no push happens.
			public String getOwnerName() {
				String ownerName = formatParameterizedName(data);
				pushAgentTriplet(getAgent(), data.getSharedCrossProcessData());
				return ownerName;
			}
		});
		// The flag is set whether or not the callback ran, so later tracers in this transaction
		// skip the push.
		cacheTransaction.fHasAlreadyCheckedAppMapLazyName = true;
	}
	
	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		// Kept in the field so that ITracer_finishTrace skips its pop when tracing was off at
		// start.
		this.fTracingEnabled = !ITracerFactory_isShutoff(); //save to check

		if (!this.fTracingEnabled) {
			return;
		}
		if ( !isCrossProcessSupportRequired() ) {
			return;
		}

		if (data.isTransactionAborted()) {
			return;
		}
		
		final VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
		if (cache.fHasAlreadyCheckedAppMapLazyName) {
			return;		//already lazy pushed
		}
		
		data.ensureCrossProcessCache();
		getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(), new ICallbackOnLazyPushOwnerName() {
			
			public String getOwnerName() {
				String ownerName = formatParameterizedName(data);
				// ITracer_finishTrace reads the name from this index and pops it only if it is
				// non-null.
				data.setComponentNameAt(ownerName, tracerIndex);
				pushAgentTriplet(getAgent(), data.getSharedCrossProcessData());
				return ownerName;
			}
		});
		cache.fHasAlreadyCheckedAppMapLazyName = true;
	}

	@Override
	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
		if (!this.fTracingEnabled) {
			return;
		}
		if ( ! isCrossProcessSupportRequired() ) {
			return;
		}
		String ownerName = data.getComponentNameAt(tracerIndex);
		if (ownerName != null) {
			getNameHelper().popCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(), ownerName);
		}
	}


	@Override
	protected IAppMapOwner getOwner(InvocationData data) {
		// Sources are tried in order: parent, invocation object, then configuration. The first
		// owner that is non-null and not a null instance wins, otherwise null is returned.
		IAppMapOwner owner;
		owner = getOwnerFromParent();
		if (owner != null && !owner.isNullInstance())
			return owner;

		//if I have an owner, don't search further
		owner = getOwnerFromInvocationObject(data);
		if (owner != null && !owner.isNullInstance())
			return owner;

		//no own information - check if we have customer information
		owner = getOwnerFromConfiguration();
		if (owner != null && !owner.isNullInstance())
			return owner;

		return null;
	}

	public Class getPluginClass() {
		return AppMapLazyNameTracer.class;
	}

	public String getName() {
		return AppMapLazyNameTracer.class.getName();
	}
}
