/*
 * Holds the supportability property keys, plus helpers that let a JVM system property named with
 * the "com.dorratra." prefix override the agent's own properties.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.properties.IndexedProperties;

public class KProperties {

    private KProperties() {    	
    }

    public static final String kIntroscopeSupportabilityProperty = "introscope.ext.supportability";
    public static final String kSmartStorPollingProperty = "introscope.ext.supportability.smartstor.interval";
    public static final String kMonitorPerformanceStatsInterval = "introscope.ext.supportability.perfstats.interval";
    public static final String kMonitorMemoryStatsInterval = "introscope.ext.supportability.memory.interval";
    public static final String kAgentMetricCountProperty = "introscope.ext.agent.metric.count";
    public static boolean propertyIsTrue(String key, IndexedProperties indexedProperties) {
    	// Both sources default to true; a system value other than "true" in any case, e.g.
    	// -Dcom.dorratra.introscope.ext.supportability=no, turns the feature off whatever the
    	// agent properties hold.
    	boolean propertiesKvalue = System.getProperty("com.dorratra." + key, "true").equalsIgnoreCase("true");
    	return  propertiesKvalue && indexedProperties.getBooleanProperty(key, true);
    }

    public static int getIntValue(IndexedProperties indexedProperties, String property, int defaultValue) {
    	String system = System.getProperty("com.dorratra." + property);
    	if (system == null){
    		return indexedProperties.getIntProperty(property, defaultValue);
    	}
    	else {
    		// If set, the system property wins outright; Integer.getInteger returns defaultValue
    		// when it does not parse, so "abc" gives defaultValue, not the agent value.
    		return Integer.getInteger("com.dorratra." + property, defaultValue);
    	}
    }
}
