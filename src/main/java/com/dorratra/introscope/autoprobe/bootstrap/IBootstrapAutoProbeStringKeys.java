package com.dorratra.introscope.autoprobe.bootstrap;

/**
 * The keys of the bootstrap instrumentation messages in the agent's string bundles.
 */
public interface IBootstrapAutoProbeStringKeys {
}
