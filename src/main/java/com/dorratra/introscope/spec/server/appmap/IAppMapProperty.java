package com.dorratra.introscope.spec.server.appmap;

/**
 * A key of the properties of a vertex or an edge.
 */
public interface IAppMapProperty {
}
