package com.dorratra.introscope.agent.bizdef;

/**
 * The kind of request parameter (path, host, port, query, post, cookie, header, XWTG) a rule or a
 * parameter applies to.
 */
public interface IBizParameterType
{
}
