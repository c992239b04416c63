package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

/**
 * Implemented by the MQ and JMS transaction tracers; it holds no constants of its own.
 */
public interface MQTransactionTracerConstants {
}
