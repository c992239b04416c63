package com.dorratra.introscope.spec.server.appmap;

/**
 * What makes a vertex or an edge the same as another: keys compare by value.
 */
public interface IAppMapComponentUniqueKey {
}
