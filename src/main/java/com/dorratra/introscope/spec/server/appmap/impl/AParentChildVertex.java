/*
 * Copies a vertex's properties, user-defined properties and metric paths into a new vertex when it
 * is built, then lets a parent vertex be stored under the Parent property.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

/**
 * A copy of a vertex that carries a link to its parent vertex.
 */
public class AParentChildVertex extends AAppMapVertex {
	private static final long serialVersionUID = 1L;

	public AParentChildVertex(AAppMapVertex vertex) {
		getProperties().putAll(vertex.getProperties());
		getUserDefinedProperties().putAll(vertex.getUserDefinedProperties());
		fMetrics.addAll(vertex.getMetricPaths());
	}

	public void setParent(AParentChildVertex parent) {
		getProperties().put(VertexAppMapProperties.Parent, parent);
	}
}
