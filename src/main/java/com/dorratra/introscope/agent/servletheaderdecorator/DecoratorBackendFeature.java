/*
 * Collects, for each thread, the host and port pairs of backends reported by that thread's default
 * backend feature. Both onAfterPop and recordBackend ask whether the most recent blame frame
 * touched a backend and, if it did, add its host and port to a sorted set. ServletHeaderDecorator
 * reads that set through getTrackedBackends when a trace finishes. tearDown drops the set, while
 * reset keeps it.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature;

import java.util.TreeSet;

/**
 * This dirt-simple feature just tracks the backends that were touched by the current CBT. We stitch this 
 * together with the request/response headers
 */
public class DecoratorBackendFeature implements IBlameStackFeature {
    /**
     * Stays null until the first backend is added; TreeSet ordering by
     * TrackedBackendInfo.compareTo merges duplicate host/port pairs and sorts by host, then port.
     */
    private TreeSet m_trackedBackends;

    public void setFrontBoundary(String probeSpecName) {
        
    }

    public void setEndBoundary(String probeSpecName) {
        
    }

    public void onBeforePush(BlameStackFeatureStackEntry parent) {
    }

    /**
     * Runs after each blame-stack pop, so backends are gathered frame by frame during the request.
     */
    public void onAfterPop(BlameStackFeatureStackEntry entry, BlameStackFeatureStackEntry top) {
        try {
            IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
            if (!beFeature.backendWasTouchedInMostRecentBlameFrame()) {
                return;
            }
            String host = beFeature.getHost();
            int port = beFeature.getPort();
            addTrackedBackend (host, port);
            
            
        }catch (ThreadDeath td) {
            throw td;
            
        }catch (Throwable t) {
            AgentShim.handleError("Error in decorator backend feature.  Popped entry: " + entry + " new top entry: " + top, t);            
        }
    }

    /**
     * Leaves m_trackedBackends as it is, so recorded backends stay until tearDown.
     */
    public void reset() {
        //do nothing
    }

    public void tearDown() {
        m_trackedBackends = null;
    }
    
    /**
     * Applies the same check as onAfterPop but catches nothing, so any exception goes to the
     * caller (addBackends in ServletHeaderDecorator).
     */
    void recordBackend () {
        IDefaultBackendFeature beFeature = DefaultBackendFeatureFactory.getFeatureForCurrentThread();
        if (!beFeature.backendWasTouchedInMostRecentBlameFrame()) {
            return;
        }
        String host = beFeature.getHost();
        int port = beFeature.getPort();
        addTrackedBackend (host, port);
    }
    
    private void addTrackedBackend (String host, int port) {
        TrackedBackendInfo elem = new TrackedBackendInfo (host, port);
        // Lazy creation is why getTrackedBackends can return null when nothing was recorded.
        if (m_trackedBackends == null) {
            m_trackedBackends = new TreeSet();
        }
        m_trackedBackends.add (elem);
    }
    
    TreeSet getTrackedBackends () { return m_trackedBackends; }
}
