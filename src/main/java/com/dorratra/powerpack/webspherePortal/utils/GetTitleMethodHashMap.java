/*
 * Lazily creates a single process-wide synchronized HashMap that callers share through instance();
 * entries stay until a caller removes them.
 */
package com.dorratra.powerpack.webspherePortal.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GetTitleMethodHashMap {
    private static Map _instance = null;            

    protected GetTitleMethodHashMap() {
    }
    
    public static Map instance(){
         if (_instance == null) {
               _instance = Collections.synchronizedMap( new HashMap() );
        }
        return _instance;       
    }

}
