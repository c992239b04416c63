/*
 * Copies the trust store, key store and key store password settings from MQProperties into the
 * matching javax.net.ssl system properties, one at a time. loadSSLKeyPath must run before the SSL
 * connection is made, since JSSE reads these properties when it builds its default context.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.powerpack.websphereMQ.agent.extensions.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter.logger.MQPPLog;

/**
 * Hands the key and trust stores named in MQAgent.properties to the JSSE system properties before
 * an SSL channel to the handshake queue manager is opened.
 */
public final class HandshakeSSL implements HandshakeConstants {
	private HandshakeSSL() {
	}

	public static void loadSSLKeyPath() {
		MQProperties props = MQProperties.instance(MQPPLog.getLogger());
		// With no properties object, nothing is set and any existing system values stay.
		if (props == null)
			return;
		setIfPresent(MQConstants.javax_net_ssl_trustStore, props.getProperty(MQConstants.TRUSTSTORE));
		setIfPresent(MQConstants.javax_net_ssl_keyStore, props.getProperty(MQConstants.KEYSTORE));
		setIfPresent(MQConstants.javax_net_ssl_keyStorePassword, props.getProperty(MQConstants.KEYSTORE_PASSWORD));
	}

	private static void setIfPresent(String systemProperty, String value) {
		// A null or blank value leaves the system property untouched. A set value is trimmed
		// first, and the log line names the property but not its value.
		if (value != null && value.trim().length() != 0) {
			System.setProperty(systemProperty, value.trim());
			MQPPLog.getLogger().debug(handshakeModule, systemProperty + " set from " + MQConstants.PROPERTIES_FILE);
		}
	}
}
