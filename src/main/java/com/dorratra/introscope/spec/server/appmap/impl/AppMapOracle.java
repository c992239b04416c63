package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAgedSet;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AppMapOracle:
 * The abstract class implementing the functionalities for providing
 * uniqueness for the various decision support operations needed by
 * an AppMapEngine.
 */
public abstract class AppMapOracle extends AIsengardBean implements IAppMapDecisionSupportBean, ITraceSupport {
    /**  Cycle time in milliseconds for sending the environment information. */
    private static final int kSendEnvironmentCycleTime = 30000;

	/**
	 * The final array is a fixed monitor whose content serves as the "already set" flag.
	 */
	final private int[]  kHasBeenSet = new int[]{0};
	static private int kSetValue = 1;

	
	/**
	 * volatile because shouldNotRun and the callbacks read it from other threads without taking
	 * the lock.
	 */
	private volatile IAgent fAgent;
	
	protected AppMapOracle() { }
	
	/**
	 * AIsengardBean startup method. Does nothing by default.
	 */
	public void activate() throws Exception { }
		
	
	/**
	 * Used to set the agent on which to operate. Only the first call takes effect.
	 * @return true if the agent was set, false if an agent had already been set
	 */
	public boolean setAgent (IAgent anAgent) {
		// startAging runs inside the lock, so aging is set up at most once. A concurrent second
		// caller waits and then gets false.
		synchronized (kHasBeenSet) {
			if (kHasBeenSet[0]==0) {
				kHasBeenSet[0] = kSetValue;
				fAgent = anAgent;
				startAging(fAgent);
				return true;
			}
			return false;
		}
	}

	public EdgeAgingConfigurationProperty fEdgeAgingProperty; // this is set at startup
	private static final String kAppMapEdgeAgingProperty = "introscope.agent.appmap.aging.agingTime";
	/**
	 * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
	 */
	private static final long kDefaultAgingTime = 30L * 24L * 60L * 60L * 1000L;

	private void startAging(IAgent agent) {
		// Aging structures are initialized before the property is registered and the fetch
		// behavior started, both of which can lead to startDataStructureAging.
		initializeAgingStructures(agent);
		fEdgeAgingProperty = new EdgeAgingConfigurationProperty(agent);
		getAgent().IAgent_getConfigurationManager().add(fEdgeAgingProperty, true);
		
		IntervalHeartbeat configHeartbeat = getAgent().IAgent_getConfigHeartbeat();
		// Without a config heartbeat no fetch behavior is created, so no aging value is fetched
		// from the agent here.
		if(configHeartbeat != null) {
		    new AppMapAgingFetchBehavior(this, configHeartbeat, 1000, "Fetch behavior for app map");    
		}
		else {
		    // This case should be hit only from tests
		    getAgent().IAgent_getModuleFeedback().debug( "No heartbeat available. This should happen in tests only");
		}
		
		initializeEnvironmentPropertiesListenersAndBehavior();
	}

	/**
	 * Initializes the aging structures for this oracle
	 */
	protected abstract boolean initializeAgingStructures(IAgent agent);

	protected IAgent getAgent() {
		return fAgent;
	}
	/**
	 * Checks if the algorithm should not run - i.e. if the fAgent is null.
	 * @return true if the agent is null
	 */
	protected boolean shouldNotRun () {
		return fAgent == null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#getCurrentOwnerList(String)
	 */
	public IOwnerRepository getCurrentOwnerList (String ownerType) {
	    if (shouldNotRun()) return null;
	    IAppMapNameHelper nameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), ownerType);
		IOwnerRepository result = nameHelper.getCurrentOwnerList(getSharedProcessDataCache());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#evaluateCrossProcessUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public boolean evaluateCrossProcessUniqueness(IUniqueCandidate component) {
	    if (shouldNotRun()) return false;
		IAgedSet edgeMap = getCrossProcessEdgeMap();
		// True only for the first sighting of a candidate while it is in the set; later calls
		// return false. The other evaluate methods follow the same rule.
		if (edgeMap.containsAged(component)) {
			return false;
		}
		return edgeMap.addAged(component);
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#evaluateDependencyUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public boolean evaluateDependencyUniqueness (IUniqueCandidate dependencyCandidate) {
	    if (shouldNotRun()) return false;
		IAgedSet noticedDependencies = getNoticedDependenciesMap();
		if (noticedDependencies.containsAged(dependencyCandidate)) return false;
		return noticedDependencies.addAged(dependencyCandidate);
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#evaluateNodeMetricUniquenes(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public boolean evaluateNodeMetricUniquenes(IUniqueCandidate metricCandidate) {
	    if (shouldNotRun()) return false;
		IAgedSet noticedNodeMetrics = getNoticedMetrics();
		if (noticedNodeMetrics.containsAged(metricCandidate)) return false;
		return noticedNodeMetrics.addAged(metricCandidate);
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#evaluateParentChildUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public boolean evaluateParentChildUniqueness(IUniqueCandidate component) {
	    if (shouldNotRun()) return false;
	    IAgedSet set = getNoticedParentChildDependency();
	    if (set.containsAged(component)) return false;
	    return set.addAged(component);
	}
	
	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#revertCrossProcessUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public void revertCrossProcessUniqueness(IUniqueCandidate component) {
		if (shouldNotRun()) return;
		// Removing the entry lets the next evaluate call return true again. A missing entry is
		// only traced, never an error.
		Object removed = getCrossProcessEdgeMap().remove(component);
		if(removed == null &&  getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
		    getAgent().IAgent_getModuleFeedback().trace(kModule,"Could not find object to be removed in revertCrossProcessUniqueness" + component);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#revertDependencyUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public void revertDependencyUniqueness(IUniqueCandidate dependencyCandidate) {
		if (shouldNotRun()) return;
		Object removed = getNoticedDependenciesMap().remove(dependencyCandidate);
		if(removed == null &&  getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
		    getAgent().IAgent_getModuleFeedback().trace(kModule,"Could not find obejct to be removed in revertDependencyUniqueness" + dependencyCandidate);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#revertNodeMetricUniquenes(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public void revertNodeMetricUniquenes(IUniqueCandidate metricCandidate) {
		if (shouldNotRun()) return;
		Object removed = getNoticedMetrics().remove(metricCandidate);
		if(removed == null &&  getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
		    getAgent().IAgent_getModuleFeedback().trace(kModule,"Could not find obejct to be removed in revertNodeMetricUniquenes" + metricCandidate);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see IAppMapDecisionSupportBean#revertParentChildUniqueness(IAppMapDecisionSupportBean.IUniqueCandidate)
	 */
	public void revertParentChildUniqueness(IUniqueCandidate dependency) {
		if (fAgent == null) {
			return;
		}
		Object removed = getNoticedParentChildDependency().remove(dependency);
		if(removed == null &&  getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
		    getAgent().IAgent_getModuleFeedback().trace(kModule,"Could not find obejct to be removed in revertParentChildUniqueness" + dependency);
		}
	}

	//-------------------------------------- Uniqueness Maps ------------------------------------//
	/**
	 * Gets the cross process edges map used for decision support purposes.
	 */
	protected abstract IAgedSet getCrossProcessEdgeMap();

	/**
	 * Gets the metrics used for decision support purposes.
	 */
	protected abstract IAgedSet getNoticedMetrics();

	/**
	 * Gets the non-crossprocess dependencies used for decisions support purposes.
	 */
	protected abstract IAgedSet getNoticedDependenciesMap();

	/**
	 * Gets the data structure used for decision support purposes on parent child dependencies.
	 */
	protected abstract IAgedSet getNoticedParentChildDependency();

	//----------------------------------------- Aging Properties ----------------------------------------//
	
	public long getEdgeAging() {
	    // With no agent, returns Long.MAX_VALUE, so nothing ages.
	    if (shouldNotRun()) return Long.MAX_VALUE;
	    return fEdgeAgingProperty.getAgingValue();
	}
	
	public long getCheckAging(long edgeAging) {
	    if (shouldNotRun()) return Long.MAX_VALUE;
	    // Example: the default 2,592,000,000 / 30 = 86,400,000 (one day). An edge aging of 600,000
	    // gives 20,000, which is raised to 60,000.
	    return Math.max(edgeAging / 30L, 60000L); // check aging must be a MINIMUM of 1 minute.
	}

	/**
	 * Hot configuration property holding the edge aging time.
	 * A change of the value triggers resending the environment information.
	 */
	final public class EdgeAgingConfigurationProperty extends LongConfigurationProperty {
		EdgeAgingConfigurationProperty(IAgent agent) {
			super(kAppMapEdgeAgingProperty, new Long(kDefaultAgingTime), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		}
		
		/**
		 * Stays 0 until the configuration manager calls set.
		 */
		long value;
		
		public long getAgingValue() {
			return value;
		}
		
		public void set(Object o) {
			// Expects a Long; any other type throws ClassCastException. A new aging value also
			// flags the environment information for resending.
			value = ((Long) o).longValue();
			fShouldSendEnvironmentVariables = true;
		}
	}

	protected static final Module kModule = new Module("AppMapOracle");

	protected static SharedCrossProcessData getSharedProcessDataCache() {
		return ComponentTracer.staticGetCrossProcessDataCache();
	}

	/**
	 * TRUE when environment variables are to be sent to server
	 */
	volatile private boolean fShouldSendEnvironmentVariables = false;
	
	/**
	 * Sets up the listeners that flag the environment information for sending
	 * and the behaviors that register them and send the information.
	 */
	private void initializeEnvironmentPropertiesListenersAndBehavior() {
		final INameChangeListener listener1 = new INameChangeListener() {
			public void INameChangeListener_nameChanged(String newName) {
				fShouldSendEnvironmentVariables = true;
			}
		};
		final EnvironmentAdministrator.IEnvironmentChangeListener listener2 = new EnvironmentAdministrator.IEnvironmentChangeListener() {
			public void environmentChanged() {
				fShouldSendEnvironmentVariables = true;
			}
		};
		final IServerConnectionObserver observer = new IServerConnectionObserver() {
			public void serverConnected() {
				fShouldSendEnvironmentVariables = true;
			}
			public void serverDisconnected() {
				// Cleared while disconnected so the periodic behavior does not try to send.
				fShouldSendEnvironmentVariables = false;
			}
			public void serverConnectionCycleFailed(int cycleCount) {
				fShouldSendEnvironmentVariables = false;
			}
			public void agentControlSetReportingState(boolean report) {}
			public void agentControlStopReportingMetric(AgentMetric metric) {}
			public void agentControlStartReportingMetric(AgentMetric metric) {}
			public void agentControlAddTTFilter(ITransactionTraceFilter filter) {}
			public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {}
		};

        final IServerConnectionNotification notification = new IServerConnectionNotification() {
			public void connectionUp() {
				fShouldSendEnvironmentVariables = true;
			}
			public void connectionDown() {
				fShouldSendEnvironmentVariables = false;
			}
		};

        
		new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), 30000, "Check Connection for Send Environment App Map Edge") {
			protected boolean execute() {
			// Register the listeners once a server is connected; retry until then.
			IsengardServerConnectionManager m = fAgent.IAgent_getIsengardServerConnection();
		    if (m != null && m.getConnectedServer() != null && m.getConnectedServer().isConnected()) {
                fAgent.IAgent_addNameChangeListener(listener1);
                fAgent.IAgent_addNegotiatedNameChangeListener(listener1);
                fAgent.IAgent_getEnvironmentAdministrator().addEnvironmentChangeListener(listener2);
                fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(observer);
                fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(notification);
                // Changes made before the listeners were registered went unseen, so force one send
                // now.
                fShouldSendEnvironmentVariables = true;
                return true;
		    }
		    
		    return false;
			}
		};
		
		/**
		 * Continually test the system for environment variable ship.
		 */
		new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), 30000, "Send Environment App Map Edge") {
			protected boolean execute() {
                // Passes false, so this sends only when a flag was raised and logs a failed send.
                reportEnvironmentInformation(false);
				return false;
			}
		};
	}

    
    /**
     * Sends the environment information as an app map edge.
     * @param wasForced - send even if nothing has changed, and do not log a failure
     */
    public void reportEnvironmentInformation(final boolean wasForced) {
        if (fShouldSendEnvironmentVariables || wasForced) {
            // Cleared before sending, so a change that arrives during the send sets the flag again
            // and is sent on a later cycle. A failed send does not set the flag again.
            fShouldSendEnvironmentVariables = false;

            EnvironmentAdministrator ea = fAgent.IAgent_getEnvironmentAdministrator();
            Map properties = ea.calculateNetInterfaceProperties();
            AppDef environmentOwner = AppDef.getInstance("<ENVIRONMENT_IDENTIFIERS_OWNER>");

            // Head and tail nodes both carry the same net interface properties and the same
            // environment owner.
            IAppMapStackCollectDataStructure startNode = getNode(
            	null,null,
				null,"ENVIRONMENT_IDENTIFIERS_HEAD","<ENVIRONMENT_IDENTIFIERS_OWNER>",
                "MethodClass",
                false,
            	properties,
            	environmentOwner);		
		
	        IAppMapStackCollectDataStructure endNode = getNode(
	            null, null, 
				null, "ENVIRONMENT_IDENTIFIERS_TAIL", "<ENVIRONMENT_IDENTIFIERS_OWNER>",
	            "MethodClass",
	            false,
	            properties,
	            environmentOwner);	
	        

	        IAppMapStackCollectDataStructure edge = getEdge(
	        	environmentOwner,
				startNode, endNode,
				endNode.getOwner(), startNode.getOwner());

	        List newList = new ArrayList();
	        newList.add(edge);
            reportEdge(new ICallBackOnSent() {
                public void onSent(boolean successfullySent) {
                    // A failure is logged only for unforced sends.
                    if (!successfullySent && !wasForced)
                        fAgent.IAgent_getModuleFeedback().error(kModule, "Unable to send environment variables to app map");
                }}, newList);
        }
    }
}
