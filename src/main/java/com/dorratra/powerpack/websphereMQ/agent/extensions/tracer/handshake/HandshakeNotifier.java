/*
 * Provides one shared object for waiting and notifying. The private constructor keeps the class
 * from being instantiated.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.handshake;

/**
 * The lock the handshake reader and writer wait on until the list of monitor agents is known.
 */
public final class HandshakeNotifier {
	public static final Object LOCKOBJECT = new Object();

	private HandshakeNotifier() {
	}
}
