/*
 * Agent service that turns GC monitoring on and off from hot configuration.
 * IAgentService_startService stores the agent in a static field, routes metrics to the agent
 * publisher, and registers an enable property and a frequency property with the agent's
 * ConfigurationManager. Setting the enable property to true runs initialize, which builds a
 * GCMonitor with the current query frequency and, if that monitor found a JVM provider, adds it to
 * the agent's common heartbeat. Setting it to false turns the monitor's metrics off, removes that
 * heartbeat behavior and drops the monitor. Both paths lock on the class object, so creation and
 * teardown never interleave.
 */
package com.dorratra.introscope.gcmonitor.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProvider;
import com.dorratra.introscope.gcmonitor.agent.jvmprovider.JVMProviderFactory;
import com.dorratra.introscope.gcmonitor.metricpublisher.MetricPublisherFactory;
import com.dorratra.introscope.gcmonitor.ui.Messages;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;

public class GCMonitorAgentService implements IAgentService
{

    /**
     * Configuration property that contains the boolean value to start and stop the GC Monitor data publication
     */
    public static final String kGCMonitorEnabledKey = "introscope.agent.gcmonitor.enable";

    /**
     * Configuration property to define the frequency of data publication of GC Monitor metrics
     */
    public static final String kGCMonitorFrequencyKey = "introscope.agent.gcmonitor.frequency"; // ms
    //default frequency
    private static volatile int fGCMonitorJMXQueryFrequency = 15000;

    /**
     * Label used when the monitor is added to the heartbeat, read from the message bundle.
     */
    private static final String kGCMONITOR_NAME = Messages.getString("GCMonitorTypeViewer.RootNode");
    private static final Module kGCMonitorServiceModule = new Module("GCMonitorAgentService");
    /**
     * Static, so every instance and main share it. It stays null until startService runs.
     */
    private static IAgent fAgent;
    private static volatile GCMonitorEnabledConfigurationProperty fGCMonitorEnabledConfigurationProperty;
    private static volatile GCMonitorFrequencyConfigurationProperty fGCMonitorFrequencyConfigurationProperty;
    /**
     * The current monitor and its heartbeat registration. Both are read and written only while
     * holding the class lock.
     */
    private GCMonitor fGCMonitor;
    private IRegisteredBehavior fBehavior;


    public int IAgentService_getServiceVersion()
    {
        return 2;
    }

    @SuppressWarnings("unchecked")
    public void IAgentService_startService(IAgent agent, Map map) throws Exception
    {
        fAgent = agent;

        // The providers' destroyMetrics cast the factory's publisher to AgentMetricPublisher, so
        // this switch must happen before monitoring can be disabled.
        MetricPublisherFactory.getInstance().useAgentMetricPublisher(fAgent);

        fAgent.IAgent_getModuleFeedback()
                .verbose(kGCMonitorServiceModule, Messages.getString("GCMonitorExtn.AgentPublisher"));

        /*
        * Register the configuration property for the enable/disable of the GCMonitor
        */
        fGCMonitorEnabledConfigurationProperty = new GCMonitorEnabledConfigurationProperty(agent);
        ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
        cm.add(fGCMonitorEnabledConfigurationProperty, true);

        // Reads the enable flag right after registration, so the log shows the value the property
        // holds at that moment.
        fAgent.IAgent_getModuleFeedback()
                .verbose(kGCMonitorServiceModule,
                        Messages.getString("GCMonitorExtn.ConfigProperty") + isGCMonitorEnabled());

        /*
         * Register the configuration property that defines the frequency with which the GC data is sent to the EM
         */
        fGCMonitorFrequencyConfigurationProperty = new GCMonitorFrequencyConfigurationProperty(agent);
        cm.add(fGCMonitorFrequencyConfigurationProperty, true);
        fGCMonitorJMXQueryFrequency = fGCMonitorFrequencyConfigurationProperty.value;
    }


    /**
     * Standalone timing run: collects GC information once, publishes it uncached through the
     * system-out publisher, and prints the elapsed ms. It passes the static fAgent, which is null
     * unless startService ran in this process.
     */
    public static void main(String[] args) throws Throwable
    {
        long start = System.currentTimeMillis();
        MetricPublisherFactory.getInstance().useSystemOutMetricPublisher();

        JVMProvider provider = JVMProviderFactory.getInstance().getJVMProvider(fAgent);
        provider.getGCInformation();
        provider.publishMetricValues(false);

        long stop = System.currentTimeMillis();
        long timeInMs = stop - start;
        System.out.println("It took " + timeInMs + " ms");
    }

    /**
     * Creates and schedules a monitor only when none exists, so repeated enables add no second
     * heartbeat behavior and only log a verbose message.
     */
    private void initialize()
    {
        synchronized (GCMonitorAgentService.class)
        {
            if (fGCMonitor == null)
            {

                fGCMonitor = new GCMonitor(fAgent, fGCMonitorJMXQueryFrequency);
                // The heartbeat interval passed to addBehavior is fixed here and does not depend
                // on the configured query frequency.
                int frequency = 7500;
                // A monitor without a provider is kept in fGCMonitor but never scheduled. A later
                // enable then sees an existing monitor and does not try again until a disable
                // clears it.
                if (fGCMonitor.getProvider() != null)
                {
                    fBehavior =
                            fAgent.IAgent_getCommonHeartbeat().addBehavior(fGCMonitor, kGCMONITOR_NAME, true, frequency,
                                    false);
                    fAgent.IAgent_getModuleFeedback().info(kGCMonitorServiceModule,  Messages.getString("GCMonitorExtn.StartMessage"));
                } else
                {
                    fAgent.IAgent_getModuleFeedback()
                            .verbose(kGCMonitorServiceModule, Messages.getString("GCMonitorExtn.ProviderNotInitialised"));
                }
            } else
            {
                fAgent.IAgent_getModuleFeedback()
                        .verbose(kGCMonitorServiceModule, Messages.getString("GCMonitorExtn.ProviderNotInitialised"));
            }
        }
    }

    public static boolean isGCMonitorEnabled()
    {
        // The property object is created in startService, so this must not be called before then.
        return (fGCMonitorEnabledConfigurationProperty.isEnabled());
    }

    /**
     * An inner, non-static class, so set calls initialize on the service instance that created the
     * property and changes that instance's monitor.
     */
    private final class GCMonitorEnabledConfigurationProperty extends BooleanConfigurationProperty
    {
        /**
         * Volatile so that isEnabled on other threads sees the latest value written by set.
         */
        volatile boolean value;

        private GCMonitorEnabledConfigurationProperty(IAgent agent)
        {
            super(kGCMonitorEnabledKey, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kGCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // The new value must be a Boolean. null or any other type throws before any state
            // changes.
            value = ((Boolean) newValue).booleanValue();
            if (value)
            {
                initialize();
            } else
            {
                synchronized (GCMonitorAgentService.class)
                {
                    if (fGCMonitor != null)
                    {

                        // Metrics are turned off and the behavior removed only if a behavior was
                        // registered. A monitor that never got a provider is simply dropped.
                        if (fBehavior != null)
                        {
                            fGCMonitor.turnOffAllMetrics();
                            fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
                            fAgent.IAgent_getModuleFeedback()
                                    .info(kGCMonitorServiceModule, Messages.getString("GCMonitorExtn.StopMessage"));
                        }

                        // Clearing the field lets the next enable build a fresh monitor.
                        fGCMonitor = null;
                    }
                }
            }
        }

        public final boolean isEnabled()
        {
            return value;
        }
    }

    private final class GCMonitorFrequencyConfigurationProperty extends IntegerConfigurationProperty
    {
        volatile int value;

        private GCMonitorFrequencyConfigurationProperty(IAgent agent)
        {
            // Defaults to 15000, the same value as the static frequency default.
            super(kGCMonitorFrequencyKey, 15000, agent.IAgent_getModuleFeedback(),
                    kGCMonitorServiceModule, agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue)
        {
            // The new value must be an Integer. set only stores it and starts no reschedule.
            value = ((Integer) newValue).intValue();
        }
    }

}
