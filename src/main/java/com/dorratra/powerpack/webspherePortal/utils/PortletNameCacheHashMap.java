/*
 * Lazily creates a single process-wide synchronized WeakHashMap shared through instance(); weak
 * keys let an entry disappear once its key object is no longer referenced elsewhere.
 */
package com.dorratra.powerpack.webspherePortal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PortletNameCacheHashMap {
    private static Map _instance = null;

    protected PortletNameCacheHashMap() {
    }

    public static Map instance() {
        if (_instance == null) {
            _instance = Collections.synchronizedMap( new WeakHashMap() );
        }
        return _instance;
    }
    
    public String thisClass(){return "PortletNameCacheHashMap";}    


}
