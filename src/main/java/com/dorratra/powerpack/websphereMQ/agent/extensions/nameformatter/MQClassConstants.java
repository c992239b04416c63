/*
 * Declares nothing; implementing it adds no members.
 */
package com.dorratra.powerpack.websphereMQ.agent.extensions.nameformatter;

public interface MQClassConstants
{
}
