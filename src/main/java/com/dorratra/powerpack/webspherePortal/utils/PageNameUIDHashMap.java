/*
 * Lazily creates a single process-wide synchronized HashMap shared through instance(); entries are
 * kept until callers remove them.
 */
package com.dorratra.powerpack.webspherePortal.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PageNameUIDHashMap {
    private static Map _instance = null;

    protected PageNameUIDHashMap() {
    }

    public static Map instance() {
        if (_instance == null) {
            _instance = Collections.synchronizedMap( new HashMap() );
        }
        return _instance;
    }

}
