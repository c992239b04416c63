/*
 * Declares only a label accessor; this interface exposes neither endpoint.
 */
package com.dorratra.introscope.spec.server.graph;

/**
 * An edge of a graph, from its head vertex to its tail vertex.
 */
public interface IEdge
{
	public String getLabel();
}
