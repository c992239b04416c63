/*
 * Builds vertices that differ only in label and type, joins them into edges with the same owner,
 * and compares the edges' unique keys. Equal endpoints in the same order must give equal keys, and
 * swapped endpoints must not, so an edge's key depends on its direction.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AAppMapVertexTest
{
	/**
	 * All properties other than label and type are fixed: hierarchy level Class, with the same
	 * host, process and agent names. Two calls with the same arguments therefore build equal
	 * vertices.
	 */
	private static AAppMapVertex vertex(String label, String type)
	{
		AAppMapVertex v = new AAppMapVertex();
		v.setType(type);
		v.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.Label, label);
		v.getProperties().put(AAppMapVertex.VertexAppMapProperties.HierarchyLevel,
			AAppMapPropertyEnum.valueOf(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.class, "Class"));
		v.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.HostName, "host");
		v.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.ProcessName, "process");
		v.getProperties().put(AAppMapVertex.OutOfTheBoxAppMapVertexProperty.AgentName, "agent");
		return v;
	}

	@Test
	public void edgesBetweenEqualVerticesHaveEqualKeys()
	{
		// One owner is shared, so only the vertices can make the keys differ.
		AAppMapOwner owner = AAppMapOwner.getInstance(1, "App");
		AAppMapEdge first = new AAppMapEdge(vertex("Server", "Socket"), vertex("Backend", "Socket"), owner,
			AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application, null, null);
		AAppMapEdge again = new AAppMapEdge(vertex("Server", "Socket"), vertex("Backend", "Socket"), owner,
			AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application, null, null);
		AAppMapEdge reversed = new AAppMapEdge(vertex("Backend", "Socket"), vertex("Server", "Socket"), owner,
			AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application, null, null);
		assertEquals(first.getUniqueKeyObject(), again.getUniqueKeyObject());
		// The reversed edge joins the same two vertices, so inequality here comes only from
		// direction.
		assertNotEquals(first.getUniqueKeyObject(), reversed.getUniqueKeyObject());
	}
}
