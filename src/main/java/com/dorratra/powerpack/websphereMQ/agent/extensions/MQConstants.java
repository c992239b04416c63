/*
 * Gathers the extension's shared constants in static fields: the properties file name, log level
 * labels, SSL keystore keys, system property names, SOAP correlation ID markers and a table from
 * MQ cipher spec names to JRE cipher suite names. MQProperties takes PROPERTIES_FILE and
 * SYSTEM_PROPERTY_MQAGENTPROFILE from here to find and name its file.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has a static map values
 */
public class MQConstants {

	
	public static final String PROPERTIES = "Properties";
	public static final String PROPERTIES_FILE = "MQAgent.properties";
	
	
	public static final String LOG_INFO = "INFO";
	public static final String LOG_DEBUG = "DEBUG";
	public static final String LOG_ERROR = "ERROR";
	
	
	// maps MQ cipher spec names to JRE cipher suite names
	public static Map cipherMap = new HashMap();
	/**
	 * Filled once when the class is initialized; the map is a public raw HashMap, so any code can
	 * read or change entries, and get on a spec name not listed here returns null.
	 */
	static
	{
		cipherMap.put("NULL_MD5", "SSL_RSA_WITH_NULL_MD5");
		cipherMap.put("NULL_SHA", "SSL_RSA_WITH_NULL_SHA");
		cipherMap.put("RC4_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
		cipherMap.put("RC4_MD5_US", "SSL_RSA_WITH_RC4_128_MD5");
		cipherMap.put("RC4_SHA_US", "SSL_RSA_WITH_RC4_128_SHA");
		cipherMap.put("RC2_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
		// Two keys, DES_SHA_EXPORT here and TLS_RSA_WITH_DES_CBC_SHA below, give the same suite
		// name, so the table cannot be turned around from suite to spec without losing one of
		// them.
		cipherMap.put("DES_SHA_EXPORT", "SSL_RSA_WITH_DES_CBC_SHA");
		cipherMap.put("RC4_56_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
		cipherMap.put("DES_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_AES_128_CBC_SHA","SSL_RSA_WITH_AES_128_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_AES_256_CBC_SHA","SSL_RSA_WITH_AES_256_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_DES_CBC_SHA","SSL_RSA_WITH_DES_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA","SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		cipherMap.put("FIPS_WITH_DES_CBC_SHA","SSL_RSA_FIPS_WITH_DES_CBC_SHA");
		cipherMap.put("FIPS_WITH_3DES_EDE_CBC_SHA","SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA");
	
	}
	
	public static final int UNSET_CHAR_SET = -1;
	public static final String FILE_SAPARATOR = File.separator;
	
	/**
	 * These three are keys inside the agent's own properties, while the javax.net.ssl names below
	 * are the standard system properties the JRE reads for its default keystore and truststore.
	 */
	public static final String TRUSTSTORE = "truststore.path";
	public static final String KEYSTORE = "keystore.path";
	public static final String KEYSTORE_PASSWORD = "keystore.password";
	
	public static final String javax_net_ssl_trustStore = "javax.net.ssl.trustStore";
	public static final String javax_net_ssl_keyStore = "javax.net.ssl.keyStore";
	public static final String javax_net_ssl_keyStorePassword = "javax.net.ssl.keyStorePassword";
	
	
	/**
	 * When this system property holds a non-blank path, MQProperties loads that file first and
	 * skips the common directory lookup.
	 */
	public static final String SYSTEM_PROPERTY_MQAGENTPROFILE = "com.dorratra.mqpp.mqagentProfile";
	
	public static final String COR_ID_FOR_SOAP_INVOCATION = "CorIDForSOAPInvocation";
	/**
	 * The start string has no closing '>', so a prefix search matches the element whether or not
	 * attributes follow its name; the end string is a full closing tag.
	 */
	public static final String SOAP_COR_ID_XML_STARTSTRING= "<" + COR_ID_FOR_SOAP_INVOCATION;
	public static final String SOAP_COR_ID_XML_ENDSTRING= "</" + COR_ID_FOR_SOAP_INVOCATION + ">";
	
	public static final String PROPERTY_MQHEADER_INSERTION_ENABLED = "com.dorratra.introscope.agent.mqheaderinsertion.enabled";
	public static final String PROPERTY_MQHEADER_READ_ENABLED = "com.dorratra.introscope.agent.mqheaderread.enabled";

}
