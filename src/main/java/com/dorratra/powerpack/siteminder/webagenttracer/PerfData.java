/*
 * Holds the fields of one sm-wa-perf-counters header and fills them one at a time from the
 * comma-separated values that parseSMHeader passes in order of position.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

final class PerfData {
    /**
     * Set only when field 3 arrives, marking that the header carried the monitoring fields beyond
     * host, start and end.
     */
    boolean monitoringOn;
    String host;
    long startTime;
    long endTime;
    byte resourceCacheHit;
    byte resourceCacheMiss;
    byte userSessionCacheHit;
    byte userSessionCacheMiss;
    byte isProtectedCalled;
    byte loginCalled;
    byte validationCalled;
    byte authorizeCalled;
    int  isProtectedTime;
    int  loginTime;
    int  validationTime;
    int  authorizeTime;
    int  resourceCacheSize;
    int  userSessionCacheSize;
    int  resourceCacheMaxSize;
    int  userSessionCacheMaxSize;

    /**
     * Maps a zero-based field position to a field and parses the text into it. Positions without a
     * case, such as 8, 10, 11 or anything above 29, are ignored. A malformed or out-of-range
     * number throws NumberFormatException to the caller, and the byte fields accept only -128 to
     * 127.
     */
    void setValue(int i, String sub) {
        switch (i) {
            case 0:
                host = sub;
                break;
            case 1:
                startTime = Long.parseLong(sub);
                break;
            case 2:
                endTime = Long.parseLong(sub);
                break;
            case 3:
                monitoringOn = true;
                resourceCacheHit = Byte.parseByte(sub);
                break;
            case 4:
                resourceCacheMiss = Byte.parseByte(sub);
                break;
            case 5:
                userSessionCacheHit = Byte.parseByte(sub);
                break;
            case 6:
                userSessionCacheMiss = Byte.parseByte(sub);
                break;
            case 7:
                isProtectedCalled = Byte.parseByte(sub);
                break;
            case 9:
                loginCalled = Byte.parseByte(sub);
                break;
            case 12:
                validationCalled = Byte.parseByte(sub);
                break;
            case 15:
                authorizeCalled = Byte.parseByte(sub);
                break;
            case 22:
                isProtectedTime = Integer.parseInt(sub);
                break;
            case 23:
                loginTime = Integer.parseInt(sub);
                break;
            case 24:
                validationTime = Integer.parseInt(sub);
                break;
            case 25:
                authorizeTime = Integer.parseInt(sub);
                break;
            case 26:
                resourceCacheSize = Integer.parseInt(sub);;
                break;
            case 27:
                userSessionCacheSize = Integer.parseInt(sub);
                break;
            case 28:
                // Only a positive max replaces the stored value, which is then raised to the
                // current size; this relies on field 26 being set first, which the ascending call
                // order guarantees. With size 40, a max field of 0 yields 40, and a max of 100
                // stays 100.
                if (Integer.parseInt(sub) > 0) {
                    resourceCacheMaxSize = Integer.parseInt(sub); 
                }
                if (resourceCacheMaxSize < resourceCacheSize) { 
                    resourceCacheMaxSize = resourceCacheSize;
                }
                break;
            case 29:
                if (Integer.parseInt(sub) > 0) {
                    userSessionCacheMaxSize = Integer.parseInt(sub); 
                }
                if (userSessionCacheMaxSize < userSessionCacheSize) { 
                    userSessionCacheMaxSize = userSessionCacheSize;
                }
                break;
        }
    }
}
