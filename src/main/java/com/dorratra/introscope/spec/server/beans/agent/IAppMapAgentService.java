/*
 * Declares the two remote calls that deliver the agent's app-map vertices and edges as untyped
 * lists. Either call may throw ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.List;

/**
 * The Enterprise Manager's app-map service: receives the agent's nodes and edges.
 */
public interface IAppMapAgentService
{
	public void handleUpdateVertexData(List vertices) throws ConnectionException;

	public void handleUpdateEdgeData(List edges) throws ConnectionException;
}
