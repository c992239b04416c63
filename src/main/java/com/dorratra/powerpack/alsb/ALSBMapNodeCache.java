/*
 * Holds one node-type string per thread: setType stores it, with "6" replacing null, getType reads
 * it, and removeCache clears the slot.
 */
package com.dorratra.powerpack.alsb;

public class ALSBMapNodeCache {

    private static ThreadLocal<String> thLocal = new ThreadLocal<String>() {
        protected synchronized String initialValue() {
            // A thread that reads before any set, or after removeCache, gets a new empty string.
            return new String();
        }
    };

    public static String getType() {
        return thLocal.get();
    }

    public static void setType(String nodetype) {
        if (nodetype != null)
            thLocal.set(nodetype);
        else
            thLocal.set("6");
    }

    public static void removeCache() {
        thLocal.remove();
    }

}
