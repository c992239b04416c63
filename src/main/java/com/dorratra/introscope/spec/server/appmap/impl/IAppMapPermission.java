package com.dorratra.introscope.spec.server.appmap.impl;

/**
 * A permission on an owner of the application map.
 */
public interface IAppMapPermission {
}
