/*
 * Shared MQ tracing constants: property keys, their defaults, flag strings and the allowed agent
 * id range. TraceProperties implements this interface, so it uses all of them unqualified while
 * loading settings.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

public interface TraceConstants {
	
	public static final String PROCESS_NAME = "MQTrace: ";
	/**
	 * String literals are already interned, so intern() returns the same instance as the literal.
	 */
	public static final String ENABLE = "enable".intern();
	public static final String DISABLE = "disable".intern();
	public static final String TRUE = "true".intern();	
	public static final String FALSE = "false".intern();
	
	public static final String PROPERTY_NAME_HANDSHAKE_MQCLIENT_AGENT_NAMES   = "mqmonitor.mqagent.id.list";
	public static final String PROPERTY_NAME_HANDSHAKE_MQAGENT_ID   = "handshake.mqagent.id";
	/**
	 * Prefixed to a valid handshake agent id, so an id of 42 becomes "MQClient-42".
	 */
	public static final String MQAGENT_PREPEND = "MQClient-";
	
	
	public static final String PROPERTY_NAME_HANDSHAKE_QM_HOST     = "handshake.qm.host";
	public static final String HANDSHAKE_QM_HOST_DEFAULT           = "localhost"; 

	public static final String PROPERTY_NAME_HANDSHAKE_QM_NAME     = "handshake.qm";
	
	public static final String PROPERTY_NAME_HANDSHAKE_QM_CHANNEL  = "handshake.qm.channelname";
	public static final String HANDSHAKE_QM_CHANNEL_DEFAULT1		= "SYSTEM.AUTO.SVRCONN";
	public static final String HANDSHAKE_QM_CHANNEL_DEFAULT2		= "SYSTEM.DEF.SVRCONN";
	/**
	 * Holds the same text as DEFAULT1, and TraceProperties falls back to DEFAULT1 when the channel
	 * property is blank.
	 */
	public static final String HANDSHAKE_QM_CHANNEL_DEFAULT        = "SYSTEM.AUTO.SVRCONN";
	
	public static final String PROPERTY_NAME_HANDSHAKE_QM_PORT     = "handshake.qm.port";
	/**
	 * Used when the port property is missing or is not a number, for example "abc".
	 */
	public static final Integer HANDSHAKE_QM_PORT_DEFAULT          = new Integer(1414);
	
	public static final String PROPERTY_NAME_HANDSHAKE_QUEUE_NAME   = "handshake.queue";
	public static final String HANDSHAKE_QUEUE_NAME_DEFAULT         = "CA_WILY_HANDSHAKE";
	
	public static final String PROPERTY_NAME_HANDSHAKE_QM_CHARACTER_SET = "handshake.qm.character.set";
	/**
	 * Used when the character set property is missing or is not a number.
	 */
	public static final Integer HANDSHAKE_QM_CHARACTER_SET_DEFAULT      = new Integer(819);

	public static final String PROPERTY_NAME_HANDSHAKE_QM_SSL 		= "handshake.qm.ssl";
	public static final String VALUE_HANDSHAKE_QM_SSL_ENABLE  		= ENABLE;
	public static final String VALUE_HANDSHAKE_QM_SSL_DISABLE  		= DISABLE;
	/**
	 * A cipherspec is only read when this property is exactly "enable".
	 */
	public static final String HANDSHAKE_QM_SSL_DEFAULT         	= VALUE_HANDSHAKE_QM_SSL_DISABLE;//default for handshake queue manager SSL is DISABLED
	
	public static final String PROPERTY_NAME_HANDSHAKE_QM_CHANNEL_CIPHERSPEC 	= "handshake.qm.channel.ssl.cipherspec";
	/**
	 * With SSL enabled, a blank cipherspec is only warned about, and the mapped cipherspec keeps
	 * its "Not Applicable" value.
	 */
	public static final String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_DEFAULT         	= "";//default for handshake queue manager is BLANK
	
	public static final String PROPERTY_NAME_HANDSHAKE_EXTRACT_USERID 		 = "handshake.extract.userid";
	public static final String VALUE_HANDSHAKE_EXTRACT_USERID_ENABLE 		 = ENABLE ;
	

	public static final String PIPE  = "|";

	
	/**
	 * The bounds are inclusive, so 1 and 999999999 are accepted, while 0 and 1000000000 are
	 * rejected.
	 */
	public static final int AGENT_ID_MAX = 999999999;
	public static final int AGENT_ID_MIN = 1;


	/**
	 * Matched as the suffix of per-queue-manager property names of the form "<qm>.<key>".
	 */
	public static final String PROPERTY_NAME_EXCLUDE_QUEUE_REGEX = "mqtracing.exclude.queues.regex";

	public static final String PROPERTY_NAME_MQ_CPT_FLAG         = "mq.crossprocesstracing.enabled";
	public static final String PROPERTY_NAME_MQ_SYSVIEW_FLAG     = "mq.sysviewtracing.enabled";

	
	
	
}
