/*
 * Lets an app-map element expose one IAppMapPermission through a single getter.
 */
package com.dorratra.introscope.spec.server.appmap;

import com.dorratra.introscope.spec.server.appmap.impl.IAppMapPermission;

/**
 * Has a permission.
 */
public interface IPermissable {
    public IAppMapPermission getPermission();
}
