/*
 * Exposes an owner's numeric id and name, plus two flags that mark special owners: one standing
 * for no owner and one whose name comes later.
 */
package com.dorratra.introscope.spec.server.appmap;

/**
 * What owns a part of the application map: an application or a business transaction component.
 */
public interface IAppMapOwner {
    public long getId();

    public String getName();

    /** Whether this stands for no owner. */
    public boolean isNullInstance();

    /** Whether the owner's name is only known later. */
    public boolean isDelayedInstance();
}
