/*
 * Lets collected vertices and edges be deduplicated by comparing their key objects and grouped by
 * their owner.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * A vertex or an edge of the application map as the agent collects it; equal keys mean the same
 * vertex or edge.
 */
public interface IAppMapStackCollectDataStructure
{
	public Object getUniqueKeyObject();

	/** The owner of the vertex or edge. */
	public com.dorratra.introscope.spec.server.appmap.IAppMapOwner getOwner();
}
