package com.dorratra.introscope.spec.server.appmap;

/**
 * An edge whose dates may be set.
 */
public interface IAppMapEdgeUpdatable extends IAppMapEdge {
}
