/*
 * Lazily creates a single process-wide synchronized WeakHashMap that callers share through
 * instance(); weak keys let an entry drop once its key is no longer referenced elsewhere.
 */
package com.dorratra.powerpack.webspherePortal.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class CacheNameCacheHashMap {
    private static Map _instance = null;

    protected CacheNameCacheHashMap() {
    }

    public static Map instance() {
        if (_instance == null) {
            _instance = Collections.synchronizedMap( new WeakHashMap() );
        }
        return _instance;
    }
    
    public String thisClass(){return "CacheNameCacheHashMap";}    


}
