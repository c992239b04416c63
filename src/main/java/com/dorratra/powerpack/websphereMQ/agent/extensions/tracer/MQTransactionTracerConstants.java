package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer;

public interface MQTransactionTracerConstants
{
}
