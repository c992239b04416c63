/*
 * Declares only a label accessor for a graph vertex.
 */
package com.dorratra.introscope.spec.server.graph;

/**
 * A vertex of a graph.
 */
public interface IVertex
{
	public String getLabel();
}
