package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.AppMapStack;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.MetricNamesThreadLocalHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMapMarkerTracer extends ABundledTracerFactory implements IAppMapReplayerTracer, ITracer, IOSGiClassPlugin,
        CrossCorrelationStringParameterProvider, ICacheableInvocationDataTracerFactory, IMetricNameFormatListener {

	private static final String kName = "AppMapMarkerTracer";
    private static final String kBoundaryType = "boundaryType";
    private static final String kBoundaryTypeBackend = "Backend";
	
	private static final Module kModule = new Module(kName);
	private final static IStackType[] kUndefinedStackType = new IStackType[0];

	private IModuleFeedbackChannel fFeedback;
	/**
	 * Starts as true, so an instance built with the no-argument constructor always reports itself
	 * as shut off.
	 */
	private boolean fShutoff = true;
	private IAppMapDecisionSupportBean fOracle;

	/**
     * Store the node type for later use when replaying bundle.
     * It is important that the replay does not need to call the oracle,
     * since the data gathering probes will likely already have moved on to reset the oracles data,
     * with the next cross-process invocation.  
     */
    private String fNodeType;
    
    /** Store the information of the tracer if its is the backend boundary type, for later use when replaying bundle.
     *  It is important that the replay does not need to call the oracle,
     *  since the data gathering probes will likely already have moved on to reset the oracles data,
     *  with the next cross-process invocation.
     */	
	private final boolean fIsBackend;

	private volatile boolean fShouldDoCrossInfo;
	private volatile boolean fIsForcedFirstCrossProcess;
	private volatile IStackType stackType[] = kUndefinedStackType;
	private volatile boolean fIsOneStack = false;
	private volatile boolean fIsNoStack = false;

	public AppMapMarkerTracer() {
		super();
		this.fIsBackend = false;
	}
	
	public AppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Any Throwable during setup leaves the tracer shut off. The nested try guards the case
		// where the feedback channel itself is what failed.
		try {
			fFeedback = agent.IAgent_getModuleFeedback();
			fOracle = AppMapService.getOracleInstance();
			fShutoff = false;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
				getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
			} catch (Throwable t1) {
				//we cannot really get the exception account given to the agent, there is serious problem anyway
			}
			fShutoff = true;
		}
		
		//init once for all - this will be faster than looking it up during application
		if (!fShutoff) {
			// Read once at construction. fIsBackend is final, so every branch must assign it
			// exactly once.
			fNodeType = getParameter("nodeType");
            String boundaryType = getParameter(kBoundaryType);
            if (boundaryType != null && boundaryType.equals(kBoundaryTypeBackend)) {
                fIsBackend = true;
            } else {
                fIsBackend = false;
            }
		
			initializeStackType();
			// With no usable stack type, the tracer shuts itself off.
			fShutoff |= fIsNoStack;

			// Only the presence of these parameters matters; their values are ignored.
			fShouldDoCrossInfo = getParameter("isCrossProcess") != null;
			fIsForcedFirstCrossProcess = getParameter("isForcedCrossProcess") != null;
		} else {
	        fIsBackend = false;
	    }
	}

	private IStackType[] getStackType() {
		return stackType;
	}

	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		if (data.isTransactionAborted()) {
			return;
		}
		// The push here pairs with VirtualStack.popAppMap in ITracer_finishTrace. Both are guarded
		// by fShouldDoCrossInfo.
		if (fShouldDoCrossInfo) {
			VirtualStack.pushAppMap(this, data);	//collect me!

			IStackType types[] = getStackType();
			if (fIsOneStack) {
				//this is the most oftenused case, so keep it fast!
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				// Makes this tracer the provider of the calling component name and type, which
				// getParam answers, for each configured stack type.
				AppMapCrossProcessHelper.setCallingComponentName(cache, types[0], this);
				AppMapCrossProcessHelper.setCallingComponentType(cache, this);
			} else {
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				for (int i = 0; i < types.length; i++) {
					AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], this);
					AppMapCrossProcessHelper.setCallingComponentType(cache, this);
				}
			}

		}
	}

	public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
		// For each stack type, replays start, finish and shutdown in that order. This happens only
		// for non-aborted data that has a new app map cursor.
		if (!data.isTransactionAborted() && data.hasNewAppMapCursor()) {	//only replay in case data has not been aborted
			IStackType types[] = getStackType();
			if (fIsOneStack) {
				AppMapReplayer replayer = new AppMapReplayer() {
					public void executeAppMap(IAppMapStack stack) {
						replay_startTrace(tracerIndex, data, stack);
						replay_finishTrace(tracerIndex, data, stack);
						replay_shutdown(tracerIndex, data, stack);
					}
				};
				replayer.replayAppMapOnStack(types[0], data, tracerIndex, fIsForcedFirstCrossProcess);
			} else {
				for (int i = 0; i < types.length; i++) {
					final IStackType myType = types[i];
					AppMapReplayer replayer = new AppMapReplayer() {
						public void executeAppMap(IAppMapStack stack) {
							replay_startTrace(tracerIndex, data, stack);
							replay_finishTrace(tracerIndex, data, stack);
							replay_shutdown(tracerIndex, data, stack);
						}
					};
					replayer.replayAppMapOnStack(myType, data, tracerIndex, fIsForcedFirstCrossProcess);
				}
			}
		}

		if (fShouldDoCrossInfo) {
			// Hands the calling component back to the parent provider, so later outgoing calls
			// report the enclosing caller instead of this marker.
			CrossCorrelationStringParameterProvider provider = data.getCrossProcessStringParentProvider();
			IStackType types[] = getStackType();
			if (fIsOneStack) {
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				AppMapCrossProcessHelper.setCallingComponentName(cache, types[0], provider);
				AppMapCrossProcessHelper.setCallingComponentType(cache, provider);
			} else {
				SharedCrossProcessData cache = data.getSharedCrossProcessData();
				for (int i = 0; i < types.length; i++) {
					AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], provider);
					AppMapCrossProcessHelper.setCallingComponentType(cache, provider);
				}
			}

			if (VirtualStack.peekAppMap() == data) {
				VirtualStack.popAppMap(data);	//collect prepopulated data
			}
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}
	
	public boolean ITracerFactory_isShutoff() {
		// Checked on every call, so it follows the service starting or being enabled later.
		// fShutoff itself is never cleared after construction.
		return fShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();	//this may recover from runtime activation
	}

	private void initializeStackType() {
		String levels = getParameter("nodeLevel");
		List stackLevels = filterLevels(levels);
		String owners = getParameter("ownerType");
		List stackOwners = filterOwners(owners);

		List resultStackType = new ArrayList();
		//iterate over the crossing lists and save to call stuff
		for (int i = 0; i < stackLevels.size(); i++) {
			for (int j = 0; j < stackOwners.size(); j++) {
				IStackType stack = AppMapService.getStackType((String) stackLevels.get(i), (String) stackOwners.get(j));
				if (stack == null) {
					ProbeIdentification probe = getProbeIdentification();
					fFeedback.warn(
					    kModule,
					    "Tracer "
					        + probe.getRuntimePackageAndClassName()
					        + "."
					        + probe.getProbeMethodName()
					        + probe.getProbeMethodDescriptor()
					        + " does not have correct parameters [nodeLevel, ownerType] "
					        + stackLevels.get(i)
					        + ";"
					        + stackOwners.get(j));
				} else
					resultStackType.add(stack);
			}
		}
		IStackType stackTypeBuffer[] = new IStackType[resultStackType.size()];

		//save for later use
		stackTypeBuffer = (IStackType[]) resultStackType.toArray(stackTypeBuffer);
		// The flags are derived from the finished buffer before it is published through the
		// volatile field.
		fIsOneStack = stackTypeBuffer.length == 1;
		fIsNoStack = stackTypeBuffer.length == 0;
		stackType = stackTypeBuffer;
	}

	private List filterLevels(String levels) {
		List result = new ArrayList();
		if (levels != null) {
			// Entries are split on commas and checked as they are, with no trimming. A null
			// parameter yields an empty list.
			String[] splitted = levels.split(",");
			//filter and verify
			for (int i = 0; i < splitted.length; i++) {
				if (AppMapService.isLevelEnabled(splitted[i]))
					result.add(splitted[i]);
			}
		}
		return result;
	}

	private List filterOwners(String owners) {
		List result = new ArrayList();
		if (owners != null) {
			String[] splitted = owners.split(",");
			//filter and verify
			for (int i = 0; i < splitted.length; i++) {
				if (AppMapService.isOwnerTypeEnabled(splitted[i]))
					result.add(splitted[i]);
			}
		}
		return result;
	}

	private String getMapComponent(InvocationData data) {
		String component = formatParameterizedName(data);
		return component;
	}

	public String getParam(String key) {
		// Walks up from the top of the app map stack to the nearest invocation data that carries
		// this tracer. That data is the one the caller parameters are formatted from.
		InvocationData pivot = VirtualStack.peekAppMap();
		while (pivot != null) {
			if (pivot.hasTracerFactory(this))
				break;
			else
				pivot = pivot.getAppMapParent();
		}
		if (pivot == null) {
			fFeedback.error(
			    kModule,
			    "Could not find invocation data for tracer ;" + getParameter("ownerType") + ";" + getParameter("nodeLevel") + ";" + fNodeType + ";"
			        + getParameter("name"));
			return null;
		}

		// Keys are compared by reference, so only the same String instance matches, such as the
		// identical literal. An equal string built at runtime falls through and gets null.
		if (key == "AppMapCallerClassName")
			return getMapComponent(pivot);
		if (key == "AppMapCallerMethodName")
			return getMapComponent(pivot);
		if (key == "AppMapCallerType")
			return fNodeType;
		if (key == "AppMapCallerHost")
			return getAgent().IAgent_getHostProcessAgentTriplet()[0];
		if (key == "AppMapCallerProcess")
			return getAgent().IAgent_getHostProcessAgentTriplet()[1]; 
		if (key == "AppMapCallerAgent")
			return getAgent().IAgent_getHostProcessAgentTriplet()[2];

		return null;	//we cannot provide a parameter
	}

	/**
	 * Captures all the metrics necessary to generate the dynamic node on the spot.
	 * These are actually the BlamePoint creation parameters. Pulled from the triggering info
	 */
	private AUniqueCandidate getUniqueCandidateMetricSet(InvocationData data, String component) {
		// The candidate is keyed by component plus probe class, method name and descriptor.
		AUniqueCandidate candidate = AUniqueCandidate.getInstance(component,
				data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName(),
				data.getProbeInformation().getProbeIdentification().getProbeMethodName(),
				data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
		return candidate;
	}

	/**
	 * @param data
	 * @return the outgoing sequence id of the cross process data, or null if none is set
	 */
	private String fetchCurentOutgoingSeqId(InvocationData data){
		String outSeqId= null;
		SharedCrossProcessData cache = data.getSharedCrossProcessData();
		if (cache != null) {
			SequenceId seq = cache.getSeqID();
			if (seq != null) {
				outSeqId = seq.getSequenceIdOutgoingFormat();
			}
		}
		return outSeqId;
	}

	
	public boolean replay_startTrace(int tracerIndex, final InvocationData data, IAppMapStack stack) {
		boolean fTracingEnabled = !ITracerFactory_isShutoff();
		if (!fTracingEnabled) {
			return false;
		}
		
		// Skips the replay unless this is a backend marker, intermediate nodes are enabled or
		// forced, or the data carries "AppMap.NewName".
		boolean isIntermediateNodeEnabled = AppMapService.isIntermediateNodesEnabled() || this.fIsForcedFirstCrossProcess;
		//only for backend OR db marker nodes, OR, when "always generate app map nodes" is enabled
		if (!this.fIsBackend && !isIntermediateNodeEnabled && data.get("AppMap.NewName") == null)
			return false;	//no DB mapping available, so skip the entire function // or its not a backend probe

		boolean fTraceEnabled = fFeedback.isTraceEnabled(kModule);

		String component = getMapComponent(data);

		HashMap params = new HashMap();
		//save the outgoing sequence id, if set
		String paramVal1 = fetchCurentOutgoingSeqId(data);
		String paramName1 = "OutgoingSeqNo";
		if(paramVal1!= null){
			params.put(paramName1,paramVal1);
		}
		//save the node type
		params.put("nodeType", fNodeType);
		
		//store the data - this moves the pointer
		stack.directAddMapComponent(component, params);
		
		// replay_finishTrace reads this name back to remove the component. A null there skips the
		// removal.
		data.setComponentNameAt(component, tracerIndex); // needed for time recording in the agent
        
        // The push happens only on the ClassMethodApp stack and pairs with the pop under the same
        // condition in replay_finishTrace.
        if (AppMapService.areMetricsEnabled() && ((AppMapStack) stack).getStackType() == AppMapService.kStackTypeClassMethodApp) {
             // since this tracer runs on multiple stacks or, now on multiple virtual stacks for ClassMethodApp, we have to push our metric names map on the 
             // MetricNamesThreadLocalHelper as well. The getMapComponent() call above has pushed them on the NONE Stack unfortunately. The Map is automatically
             // created for all stacks at the moment!
             AUniqueCandidate candidate = getUniqueCandidateMetricSet(data, component);
             MetricNamesThreadLocalHelper.pushActiveMetricNameMap(candidate);
         }
		 
		//keep the callbacks within AppMap - it will be faster
		// give SQL trace chance to handle it
		ITracer[] bptOld = data.getTracersByType(com.dorratra.introscope.agent.trace.BlamePointTracer.class); 
		for (int i = 0; i < bptOld.length; i++) {
			if (bptOld[i] != null) {
				((ATracerFactory)bptOld[i]).exportParameterNameAndRuntimeFormat(this, i, data);
			}
		}
		ITracer[] bptNew = data.getTracersByType(com.dorratra.introscope.agent.trace.hc2.BlamePointTracer.class);
		for (int i = 0; i < bptNew.length; i++) {
			if (bptNew[i] != null) {
				((ATracerFactory)bptNew[i]).exportParameterNameAndRuntimeFormat(this, i, data);
			}
		}

		return true;
	}

	public boolean replay_finishTrace(int tracerIndex, final InvocationData data, IAppMapStack stack) {
		String component = data.getComponentNameAt(tracerIndex);
		if (component != null) {
			// The callback adds database parameters. A transaction that was not sent is aged at
			// once.
			stack.directRemoveMapComponent(component, new DatabaseCallback(data), new IAppMapDecisionSupportBean.ICallBackOnSent() {
				//transactionSent indicates if this transaction has been sent to enterprise manager(traced) or not(aged)
				public void onSent(boolean transactionSent) {
					if(transactionSent == false)
						WilyTransactionStructure.getInstance().ageImmediately(data);
				}
				
			});
		}
		if (AppMapService.areMetricsEnabled() && ((AppMapStack) stack).getStackType() == AppMapService.kStackTypeClassMethodApp) {
			MetricNamesThreadLocalHelper.popMetricNamesMap();
		}
		return true;
	}
	
	public boolean replay_shutdown(int tracerIndex, InvocationData data, IAppMapStack stack) {
		// Clears the thread-local metric names after each stack replay.
		MetricNamesThreadLocalHelper.reset();
		return true;
	}

	public boolean actsOnStack(IStackType type) {
		IStackType types[] = getStackType();
		if (fIsOneStack) {
			// Stack types are compared by reference. A single type takes the fast path, and
			// types[0] exists because the length is 1.
			return types[0] == type;
		}
		boolean result = false;
		for (int i = 0; i < types.length; i++) {
			if (type == types[i]) {
				result = true;
				break;
			}
		}
		return result;
	}

	public String getName() {
		return getPluginClass().getName();
	}

	public Class getPluginClass() {
		return AppMapMarkerTracer.class;
	}

	public boolean isAppMapNameTracer() {
		return false;
	}
	
	/**
	 * Invocation data may be cached, but the factory hands out itself as the tracer. Per-call
	 * state therefore lives in InvocationData at tracerIndex.
	 */
	public boolean canCacheInvocationData() {
		return true;
	}

	public boolean canCacheTracerInstances() {
		return false;
	}
    
    public boolean canCacheComponentNames() {
        return false;
    }

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		return this;
	}

	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}
	
	/** Adds the database connection information to the component parameters.
     */
    private class DatabaseCallback implements IComponentParameterCallback {

        private static final String kNoUrlFormatterResult = "None";
        private static final String kUrlFormatPlaceholder = "{url}";
        private final InvocationData fData;

        DatabaseCallback(InvocationData data) {
            super();
            this.fData = data;
        }

        public void IComponentParameterCallback_addParameters(Map parameters) {
            // Applies only to non-null maps, with integration enabled, on "Database" nodes.
            // Failures are caught and logged at trace level only.
            if (parameters != null && AppMapService.isCatalystIntegrationEnabled()
                    && fNodeType.equals("Database")) {
                try {
                    parameters.put("DatabaseConnection", getUrl(fData));
                } catch (Throwable t) {
                    if (fFeedback.isTraceEnabled(kModule)) {
                        fFeedback.trace(kModule, "Cannot get Database information:" + t.getMessage());
                    }
                }
            }
        }
        
        private Object getUrl(InvocationData data) {
            INameFormatter f = AppMapMarkerTracer.this.getCustomNameFormatter();
            if (f != null) {
                // The result depends on the custom formatter. Without one, the result is the
                // literal "None".
                String statement = kUrlFormatPlaceholder;
                return f.INameFormatter_format(statement, data);
            } else {
                return kNoUrlFormatterResult;
            }
        }
    }

	@Override
	public void notifyFormatting(String nameParameter, String result) {
		// Metric names are collected only while the tracer is active and metrics are enabled.
		if (!ITracerFactory_isShutoff() && AppMapService.areMetricsEnabled()) {
			MetricNamesThreadLocalHelper.addMetricName(nameParameter, result, getAgent().IAgent_getModuleFeedback());
		}
	}	
}
