/*
 * Starts JMX polling for the agent. It first copies the two JMX switches from the agent profile
 * into static flags, then builds the protocol adaptor from the service arguments, registers it on
 * a new dedicated heartbeat and starts that heartbeat. The flags are static, so every instance
 * shares them, and they stay false until a start has run. The arguments map gives the customizer,
 * the security subject and the names of the class and method to poll through.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

/**
 * The JMX service: starts an IntroscopeProtocolAdaptor that polls the MBeanServers on a heartbeat
 * of its own. Its arguments may give a customizer and a security subject with the class and static
 * method to run the polls as it.
 */
public class JMXDelegatingService implements IAgentService {

	/**
	 * Profile keys read at start; each defaults to false when absent.
	 */
	private static final String kMaxPollDurationPropKey = "introscope.agent.jmx.maxpollduration.enable";
	private static final String kRateCounterPropKey = "introscope.agent.jmx.ratecounter.enable";
	/**
	 * Keys of the arguments map. A missing key passes null to the adaptor. A value of the wrong
	 * type for the customizer or either name fails its cast with ClassCastException before the
	 * adaptor is built.
	 */
	private static final String kCustomizerArgument = "IJMXCustomizer-Class";
	private static final String kSecurityClassNameArgument = "com.dorratra.introscope.jmx.security.classname";
	private static final String kPrivilegedMethodNameArgument = "com.dorratra.introscope.jmx.priveleged.methodname";
	private static final String kSecuritySubjectArgument = "com.dorratra.introscope.jmx.securitysubject";

	/** Whether the polls come every 15 s rather than every 7.5 s; read from the profile at start. */
	public static boolean sIsJMXMaxPollDurationEnabled = false;
	/** Whether rate views are made; read from the profile at start. */
	public static boolean sIsJMXRateCounterEnabled = false;

	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map arguments) throws Exception {
		IndexedProperties properties = agent.IAgent_getIndexedProperties();
		sIsJMXMaxPollDurationEnabled = properties.getBooleanProperty(kMaxPollDurationPropKey, false);
		sIsJMXRateCounterEnabled = properties.getBooleanProperty(kRateCounterPropKey, false);
		IntroscopeProtocolAdaptor adaptor = new IntroscopeProtocolAdaptor(agent, (IJMXCustomizer) arguments.get(kCustomizerArgument),
			arguments.get(kSecuritySubjectArgument), (String) arguments.get(kSecurityClassNameArgument),
			(String) arguments.get(kPrivilegedMethodNameArgument), null);
		// A heartbeat of its own, so that slow MBeans hold up none of the agent's other behaviors.
		IntervalHeartbeat heartbeat = new IntervalHeartbeat("JMX Heartbeat", agent.IAgent_getAgentThreadFactory(),
			agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		adaptor.registerHeartbeatBehavior(heartbeat);
		heartbeat.start();
	}
}
