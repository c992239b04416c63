/*
 * Declares one shared feedback Module named "MQHandshake", which implementing classes inherit as a
 * constant.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

import com.dorratra.util.feedback.Module;

public interface HandshakeConstants {
	public static final Module handshakeModule = new Module("MQHandshake");
}
