/*
 * Reads MQ tracing settings once from MQProperties into static fields and exposes them through
 * static should* queries. The static initializer calls getInstance, which builds the singleton,
 * obtains MQProperties and runs initialiseValues. That run reads the header flags from agent
 * properties, then the sysview flag, per-queue-manager exclude regexes, the cross process tracing
 * flag (and, when it is on, handshake settings and client agent names), and finally the discovery
 * settings. reload re-reads the property source but refreshes only the sysview flag, the exclude
 * regexes and, with cross process tracing on, client agent names and the userid flag. The fields
 * are static and are written only inside the synchronized getInstance and reload.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class TraceProperties implements TraceConstants {

	private static IModuleFeedbackChannel logger = null;
	private static Module kModule = new Module("MQProperties");
	private MQProperties mqProps = null;
	private static TraceProperties tp = null;

	public static String HANDSHAKE_MQAGENT_ID_VALUE = null;
	public static String HANDSHAKE_QM_HOST_VALUE = null;
	public static String HANDSHAKE_QM_CHANNEL_VALUE = null;
	public static Integer HANDSHAKE_QM_PORT_VALUE = null;
	public static String HANDSHAKE_QUEUE_NAME_VALUE = null;
	public static Integer HANDSHAKE_QM_CHARACTER_SET_VALUE = null;
	public static String HANDSHAKE_QM_SSL_VALUE = null;
	/**
	 * Stays "Not Applicable" unless SSL is enabled and the configured cipherspec is a key in
	 * MQConstants.cipherMap.
	 */
	public static String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = "Not Applicable";
	public static String HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE = "";
	/**
	 * Raw cipherspec text as configured, used as the lookup key into MQConstants.cipherMap.
	 */
	public static String handshake_qm_channel_cipherspec_prop_value = "";
	
	public static String HANDSHAKE_MQAGENT_ID_MORPHED_VALUE = null;
	public static boolean isValidMQAgentId = false;
	/**
	 * Written only by loadHiddenProperties, which runs only from reload, so extractUserid stays
	 * false until a reload with cross process tracing on.
	 */
	private static String HANDSHAKE_EXTRACT_USERID_VALUE = null;
	public static boolean extractUserid = false;

	/**
	 * Maps each queue manager name to its compiled queue exclusion Pattern, and put replaces the
	 * pattern when a name repeats.
	 */
	public static Map excludeQMQueuesRegexMap = new HashMap();

	private static boolean MQ_CPT_FLAG = false;
	/**
	 * True by default, so sysview tracing is on unless the property is explicitly "false".
	 */
	private static boolean MQ_SYSVIEW_FLAG = true;
	
	

	/**
	 * Set only when cross process tracing loads the handshake settings, and it decides whether
	 * toString prints them. When discovery loads the same settings, this flag is not set.
	 */
	private static boolean handshakePropertiesLoaded = false;
	
	public static String MQ_DISCOVERY_QUEUE_NAME_VALUE = null;
	public static String MQ_DISCOVERY_ENABLE = null;
	private static boolean MQ_DISCOVERY_FLAG = false;
	
	
	private static boolean MQHEADER_INSERTION_FLAG = true;
	private static boolean MQHEADER_READ_FLAG = true;

	// must follow all static field initializers, since loading reads and writes them
	static {
		logger = MQPPLog.getLogger();
		getInstance();
	}
	

	/**
	 * If MQProperties.instance returns null, the instance is still stored and returned, but no
	 * values are loaded, so every field keeps its initializer value.
	 */
	public synchronized static TraceProperties getInstance() {
		if (tp == null) {
			tp = new TraceProperties();
			// mqProps must be assigned before initialiseValues, because every loader reads from
			// it.
			tp.mqProps = MQProperties.instance(logger);
			if (tp.mqProps != null) {
				if (tp.initialiseValues()) {
					logger.info(kModule, tp.toString());
				}
			}else{
				logger.error(kModule, "MQProperties is not loaded successfully");
			}
		}
		return tp;
	}

	/**
	 * Handshake lines appear only when cross process tracing loaded them, and the discovery queue
	 * line appears only when discovery is on.
	 */
	public java.lang.String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MQProperties is loaded and configured for Transaction trace functionality");

		sb.append("\n\t"+ PROPERTY_NAME_MQ_CPT_FLAG  +": " + MQ_CPT_FLAG);
		sb.append("\n\t"+ PROPERTY_NAME_MQ_SYSVIEW_FLAG  +": " + MQ_SYSVIEW_FLAG);
		sb.append("\n\t"+ PROPERTY_NAME_EXCLUDE_QUEUE_REGEX  +": " + excludeQMQueuesRegexMap);

		if (handshakePropertiesLoaded) {
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_MQCLIENT_AGENT_NAMES +": " + HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_MQAGENT_ID +": " + HANDSHAKE_MQAGENT_ID_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_HOST +": " + HANDSHAKE_QM_HOST_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_CHANNEL +": " + HANDSHAKE_QM_CHANNEL_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_PORT +": " + HANDSHAKE_QM_PORT_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QUEUE_NAME +": " + HANDSHAKE_QUEUE_NAME_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_CHARACTER_SET +": " + HANDSHAKE_QM_CHARACTER_SET_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_SSL +": " +HANDSHAKE_QM_SSL_VALUE);
			sb.append("\n\t"+ PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC +": " + handshake_qm_channel_cipherspec_prop_value);


		}
		sb.append("\n\tmq.autodiscovery.enabled: " + MQ_DISCOVERY_FLAG);
		if(MQ_DISCOVERY_FLAG){
			sb.append("\n\tmq.autodiscovery.queue: " + MQ_DISCOVERY_QUEUE_NAME_VALUE);
		}
		
		sb.append("\n\tcom.wily.introscope.agent.mqheaderinsertion.enabled: " + MQHEADER_INSERTION_FLAG);
		sb.append("\n\tcom.wily.introscope.agent.mqheaderread.enabled: " + MQHEADER_READ_FLAG);
		
		return sb.toString();
	}

	/**
	 * A missing or empty value is only warned about, so the field can be left null.
	 */
	private void loadMQClientAgentNamesValues() {
		HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_MQCLIENT_AGENT_NAMES);		

		if(null == HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE
				|| HANDSHAKE_MQCLIENT_AGENT_NAMES_VALUE.length() == 0){
			logger.warn(kModule, PROPERTY_NAME_HANDSHAKE_MQCLIENT_AGENT_NAMES + " value is null. " +
			"Recommended: MQMonitor agent name(s) should be provided if any configured. ");
		}
		
	}
	
	private void loadHiddenProperties(){
		try{
			HANDSHAKE_EXTRACT_USERID_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_EXTRACT_USERID);			
			// Compared case-insensitively, so "Enable" also turns the flag on, and a missing
			// property turns it off.
			if(VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE.equalsIgnoreCase(HANDSHAKE_EXTRACT_USERID_VALUE)){
				extractUserid = true;
			}else{
				extractUserid = false;
			}	
		}catch(Exception e){
			// Any failure while reading the property leaves userid extraction off.
			extractUserid = false;
		}	
	}


	private void loadHotDeployProperties() {
		// first load hot deploy properties such as MQ_SYSVIEW_FLAG
		String mqSysviewFlag = mqProps.getProperty(PROPERTY_NAME_MQ_SYSVIEW_FLAG, TRUE);
		if (FALSE.equalsIgnoreCase(mqSysviewFlag)) {
			MQ_SYSVIEW_FLAG = false;
			logger.info(kModule, "MQ SYSVIEW cross process tracing flag has been set to " + MQ_SYSVIEW_FLAG);
		}else{
			MQ_SYSVIEW_FLAG = true;
			logger.info(kModule, "MQ SYSVIEW cross process tracing flag has been set to " + MQ_SYSVIEW_FLAG);
		}
	}

	/**
	 * Scans every property name for the exclude key as a suffix with a prefix before it, and takes
	 * the text before the separator character as the queue manager name. For example,
	 * "QM1.mqtracing.exclude.queues.regex" has the key at index 4, so substring(0, 3) gives "QM1".
	 * The bare key fails the index check, and a one-character prefix yields an empty name, which
	 * is skipped.
	 */
	private void loadMQExcludeQueuesList(boolean initialize) {
		Enumeration prop_names = mqProps.propertyNames();
		String prop_name = null;
		String qmname = null;
		String queuesRegex = null;
		Pattern p = null;

		while (prop_names.hasMoreElements()) {
			prop_name = prop_names.nextElement().toString();
			if (prop_name.endsWith(PROPERTY_NAME_EXCLUDE_QUEUE_REGEX)
					&& prop_name.indexOf(PROPERTY_NAME_EXCLUDE_QUEUE_REGEX) > 0) {
				qmname = prop_name.substring(0, prop_name
						.indexOf(PROPERTY_NAME_EXCLUDE_QUEUE_REGEX) - 1);
				queuesRegex = mqProps.getProperty(prop_name);
				if (qmname != null && qmname.trim().length() != 0) {
					if (queuesRegex != null
							&& queuesRegex.trim().length() != 0) {
						// An invalid regex is logged and skipped, and the rest of the loading
						// continues.
						try {
							p = Pattern.compile(queuesRegex);
							excludeQMQueuesRegexMap.put(qmname, p);
						} catch (PatternSyntaxException pse) {
							logger.warn(kModule, prop_name + " = " + queuesRegex
									+ " is not a valid regular expression and is ignored.");
						}
					}
				}
			}
		}
		// The flag only chooses between load and reload wording in the log.
		if (initialize) {
			logger
			.info(kModule,
					"Loaded queue manager(s) exclude queue(s) regex property "
					+ "(<queue manager name>|<queue name regex>) "
					+ PROPERTY_NAME_EXCLUDE_QUEUE_REGEX
					+ ": "
					+ excludeQMQueuesRegexMap);
		} else {
			logger
			.info(kModule,
					"Reloaded queue manager(s) exclude queue(s) regex property "
					+ "(<queue manager name>|<queue name regex>) "
					+ PROPERTY_NAME_EXCLUDE_QUEUE_REGEX
					+ ": "
					+ excludeQMQueuesRegexMap);
		}
	}

	private void loadDiscoveryProperties() {
		MQ_DISCOVERY_ENABLE = mqProps.getProperty("mq.autodiscovery.enabled");
		// Discovery is on unless the property is a case-insensitive "false", so a missing property
		// enables it.
		if (FALSE.equalsIgnoreCase(MQ_DISCOVERY_ENABLE)) {
			MQ_DISCOVERY_FLAG = false;
			logger.info(kModule, "MQ auto discovery enable flag has been set to " + MQ_DISCOVERY_FLAG);
		}else{
			MQ_DISCOVERY_FLAG = true;
			logger.info(kModule, "MQ auto discovery enable flag has been set to " + MQ_DISCOVERY_FLAG);
		}
		
		if( MQ_DISCOVERY_FLAG) { 
			// check for queue name
			MQ_DISCOVERY_QUEUE_NAME_VALUE = mqProps.getProperty("mq.autodiscovery.queue");
			if (null == MQ_DISCOVERY_QUEUE_NAME_VALUE
					|| 0 == MQ_DISCOVERY_QUEUE_NAME_VALUE.length()) {
				MQ_DISCOVERY_QUEUE_NAME_VALUE = "CA_WILY_AUTODISCOVERY";
				logger
					.warn(PROCESS_NAME
							+ "mq.autodiscovery.queue"
							+ " value is not provided. Taking the default autodiscovery queue name: "
							+ MQ_DISCOVERY_QUEUE_NAME_VALUE);
			}	
		}
		// This relies on loadOneTimeProperties having run first in initialiseValues, because
		// MQ_CPT_FLAG true means the handshake settings are already loaded.
		if(MQ_CPT_FLAG == false){
			// handshake properties were not loaded yet by cross process tracing
			loadCommonDiscoveryHandshakeProperties();
		}
		
	}
	
	private void loadCommonDiscoveryHandshakeProperties() {
		// called for cross process tracing, otherwise for discovery
		int handshakeAgentId = -1;
		try {
			// The system property takes precedence, and its "-1" default sends a missing or
			// non-positive value to the MQ properties. A non-numeric system property throws before
			// that fallback, and a blank MQ property fails to parse. In both cases
			// isValidMQAgentId stays false. For example, with no system property and a configured
			// value of "42", the id becomes "42" and the morphed value becomes "MQClient-42".
			handshakeAgentId = Integer.parseInt(System.getProperty(PROPERTY_NAME_HANDSHAKE_MQAGENT_ID, "-1").trim());
			if (handshakeAgentId <= 0) {
				handshakeAgentId = Integer.parseInt(mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_MQAGENT_ID, "")
						.trim());
			}
			if (handshakeAgentId <= AGENT_ID_MAX && handshakeAgentId >= AGENT_ID_MIN) {
				isValidMQAgentId = true;
				HANDSHAKE_MQAGENT_ID_VALUE = String.valueOf(handshakeAgentId);
				HANDSHAKE_MQAGENT_ID_MORPHED_VALUE = MQAGENT_PREPEND + HANDSHAKE_MQAGENT_ID_VALUE;
			} else {
				logger.warn(PROPERTY_NAME_HANDSHAKE_MQAGENT_ID + " = " + handshakeAgentId + " is not in range of ["
						+ AGENT_ID_MIN + " - " + AGENT_ID_MAX + "]. " + "Handshake will not be started without "
						+ "valid value.");
			}
		} catch (NumberFormatException nfe) {
			logger.warn( PROPERTY_NAME_HANDSHAKE_MQAGENT_ID
					+ " value is blank or not a number. This is mandatory property for MQ trace. "
					+ "Handshake will not be started without valid value.");
		}

		// QM host
		HANDSHAKE_QM_HOST_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QM_HOST, HANDSHAKE_QM_HOST_DEFAULT)
		.trim();
		// A property set to spaces trims to an empty string, so the default is applied here as
		// well.
		if (0 == HANDSHAKE_QM_HOST_VALUE.length()) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QM_HOST
					+ " value is null or blank. "
					+ "System will pick up default value: " + HANDSHAKE_QM_HOST_DEFAULT);
			HANDSHAKE_QM_HOST_VALUE = HANDSHAKE_QM_HOST_DEFAULT;
		}

		// QM Channel
		HANDSHAKE_QM_CHANNEL_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QM_CHANNEL,
				HANDSHAKE_QM_CHANNEL_DEFAULT1).trim();
		if (0 == HANDSHAKE_QM_CHANNEL_VALUE.length()) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QM_CHANNEL + " value is null or blank. "
					+ "System will pick up default value: " + HANDSHAKE_QM_CHANNEL_DEFAULT1);
			HANDSHAKE_QM_CHANNEL_VALUE = HANDSHAKE_QM_CHANNEL_DEFAULT1;
		}

		// Queue name
		HANDSHAKE_QUEUE_NAME_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QUEUE_NAME,
				HANDSHAKE_QUEUE_NAME_DEFAULT).trim();
		if (0 == HANDSHAKE_QUEUE_NAME_VALUE.length()) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QUEUE_NAME + " value is null or blank. "
					+ "System will pick up default value: " + HANDSHAKE_QUEUE_NAME_DEFAULT);
			HANDSHAKE_QUEUE_NAME_VALUE = HANDSHAKE_QUEUE_NAME_DEFAULT;
		}

		// QM PORT
		try {
			// Only non-numeric text falls back to 1414, and the numeric range of the port is not
			// checked.
			HANDSHAKE_QM_PORT_VALUE = Integer.valueOf(mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QM_PORT, String
					.valueOf(HANDSHAKE_QM_PORT_DEFAULT)).trim());
		} catch (NumberFormatException nfe) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QM_PORT + " value is not a number. System will pick up default value: " + HANDSHAKE_QM_PORT_DEFAULT);
			HANDSHAKE_QM_PORT_VALUE = HANDSHAKE_QM_PORT_DEFAULT;
		}

		// Character set
		try {
			HANDSHAKE_QM_CHARACTER_SET_VALUE = Integer.valueOf(mqProps.getProperty(
					PROPERTY_NAME_HANDSHAKE_QM_CHARACTER_SET, String
					.valueOf(HANDSHAKE_QM_CHARACTER_SET_DEFAULT)).trim());
		} catch (NumberFormatException nfe) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QM_CHARACTER_SET
					+ " value is not a number. System will pick up default value: "+HANDSHAKE_QM_CHARACTER_SET_DEFAULT);
			HANDSHAKE_QM_CHARACTER_SET_VALUE = HANDSHAKE_QM_CHARACTER_SET_DEFAULT;
		}

		// SSL
		HANDSHAKE_QM_SSL_VALUE = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QM_SSL, HANDSHAKE_QM_SSL_DEFAULT)
		.trim();

		if (0 == HANDSHAKE_QM_SSL_VALUE.length()) {
			logger.info(PROPERTY_NAME_HANDSHAKE_QM_SSL+" value is null or blank. "
					+ "System will pick up default value: " + HANDSHAKE_QM_SSL_DEFAULT);
			HANDSHAKE_QM_SSL_VALUE = HANDSHAKE_QM_SSL_DEFAULT;
		}

		// cipherspec
		if(TraceConstants.ENABLE.equals(HANDSHAKE_QM_SSL_VALUE)){
			handshake_qm_channel_cipherspec_prop_value = mqProps.getProperty(PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC, HANDSHAKE_QM_CHANNEL_CIPHERSPEC_DEFAULT).trim();
			
			if(0 == handshake_qm_channel_cipherspec_prop_value.length()){
				logger.warn("SSL is enabled for handshake queue manager but, cipherspec "
						+PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC+ " value is null or blank.");
			}else if( (MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value) ) != null ){									
				// The configured text is mapped through cipherMap, and only the mapped value is
				// stored.
				HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = (String) MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value) ;
			}else{
				logger.warn("SSL is enabled for handshake queue manager but, cipherspec "
						+ PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC +" = "+ handshake_qm_channel_cipherspec_prop_value +" value is not a valid one.");
			}			
						
		}
	}

	private void loadOneTimeProperties() {// load CPT related properties
		// Cross process tracing is off unless the property is a case-insensitive "true", and the
		// flag is not re-read on reload.
		String mqCPTFlag = mqProps.getProperty(PROPERTY_NAME_MQ_CPT_FLAG, FALSE);
		if (TRUE.equalsIgnoreCase(mqCPTFlag)) {
			MQ_CPT_FLAG = true;
			logger.info(kModule, "MQ cross process tracing flag has been set to " + MQ_CPT_FLAG);
		}else{
			MQ_CPT_FLAG = false;
			logger.info(kModule, "MQ cross process tracing flag has been set to " + MQ_CPT_FLAG);
		}

		if (MQ_CPT_FLAG) {
			loadCommonDiscoveryHandshakeProperties();

			handshakePropertiesLoaded = true;
		}
	}
	
	

	/**
	 * If the agent is unavailable, the exception is swallowed and both header flags keep their
	 * true defaults. loadOneTimeProperties must run before loadDiscoveryProperties, because
	 * discovery checks MQ_CPT_FLAG to avoid loading the handshake settings twice. The method
	 * returns true on every path.
	 */
	private boolean initialiseValues() {
		try{
			MQHEADER_INSERTION_FLAG = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty( "com.dorratra.introscope.agent.mqheaderinsertion.enabled", true);
			MQHEADER_READ_FLAG = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty( "com.dorratra.introscope.agent.mqheaderread.enabled", true);
		}catch(AgentNotAvailableException e){
			//Agent is not available to get MQHI properties;
		}
		
		// first load hot deploy properties such as MQ_SYSVIEW_FLAG
		loadHotDeployProperties();
		loadMQExcludeQueuesList(true);
		
		// trace related, run once
		loadOneTimeProperties();
		if (MQ_CPT_FLAG) {
			loadMQClientAgentNamesValues();
		}
		
		loadDiscoveryProperties();

		
		return true;
	}

	public synchronized void reload() {
		// The property source is refreshed first so the loaders below read the new values, and the
		// cross process tracing, discovery and handshake settings are left as loaded at startup.
		mqProps.reload();
		loadHotDeployProperties();
		loadMQExcludeQueuesList(false);
		if(MQ_CPT_FLAG){
			loadMQClientAgentNamesValues();
			loadHiddenProperties();
		}
	}

	public static boolean shouldTraceMQCPT() {
		// This value is fixed after class initialization, since reload does not re-read it.
		return MQ_CPT_FLAG;
	}
	
	public static boolean shouldTraceMQSYSVIEW() {
		return MQ_SYSVIEW_FLAG;
	}
	
	public static boolean shouldStartDiscovery(){
		return MQ_DISCOVERY_FLAG;//moreover, discovery is never hot deployable
	}
	
	public static boolean shouldInsertIntoMQHeader(){
		return MQHEADER_INSERTION_FLAG;
	}
	
	public static boolean shouldReadFromMQHeader(){
		return MQHEADER_READ_FLAG;
	}
}
