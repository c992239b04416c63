/*
 * Wraps a map of parameter names to values and answers lookups that may ignore the case of names,
 * values or both. Each case combination other than fully sensitive is served by a derived map.
 * That map is built from the wrapped map on first use and kept in its field for later lookups.
 * Exact lookups go through the three-argument get and regex key matching through the four-argument
 * get. The two-argument get scans the wrapped map directly and builds no derived map.
 */
package com.dorratra.introscope.agent.bizdef.adt;

import com.dorratra.introscope.agent.bizdef.BizDefEncapsulatedPattern;
import com.dorratra.util.WilyStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CaseSensitiveMap {
    /**
     * Wrapped map, held by reference. Its keys are cast to String when derived maps are built, so
     * a non-String key fails there with ClassCastException.
     */
    private Map fBaseMap;
    /**
     * The three derived views are: lowercased keys with original values; original keys with each
     * value reduced to a lowercased String; and both changes together. Each stays null until the
     * first lookup that needs it.
     */
    private Map fLowercaseKeysMap;
    private Map fLowercaseValuesMap;
    private Map fLowercaseKeysValuesMap;
    
    private CaseSensitiveMap() {}
    
    private CaseSensitiveMap(Map aBaseMap) {
        fBaseMap = aBaseMap;
    }
    
    /**
     * Wraps the given map without copying it. Each derived view is a snapshot taken when it is
     * first built.
     */
    public final static CaseSensitiveMap getInstance(Map aBaseMap) {
        return new CaseSensitiveMap(aBaseMap);
    }
    
    public final Object get(String key) {
        return fBaseMap.get(key);
    }
    
    /**
     * Searches the view picked by the two case flags (the wrapped map itself when both are true)
     * and returns the values whose keys fully match patternMatcher. It returns null, not an empty
     * list, when no key matches.
     */
    public final List get(BizDefEncapsulatedPattern name, boolean nameEnsitive, boolean valueSensitive, Pattern patternMatcher) {
        
        Map dealMap = fBaseMap;
        ArrayList matchedKeys = null;
        
        if (nameEnsitive == false && valueSensitive == true) {
            if (fLowercaseKeysMap == null) {                    
                initializeLowercaseKeyMap();            
            }
            dealMap = fLowercaseKeysMap;
        } else if (valueSensitive == false && nameEnsitive == true) {
            if (fLowercaseValuesMap == null) {                    
                initializeLowercaseValuesMap();            
            }
            dealMap = fLowercaseValuesMap;
        } else if (valueSensitive == false && nameEnsitive == false) {
            if (fLowercaseKeysValuesMap == null) {                    
                initializeLowercaseKeyValuesMap();            
            }
            dealMap = fLowercaseKeysValuesMap;
        }
        Iterator it = dealMap.entrySet().iterator(); 
        while(it.hasNext()) {
           Map.Entry entry = (Map.Entry)it.next();    
           // Keys are compared through toString, and matches() needs the whole key to match:
           // pattern "id" matches key "id" but not "userid".
           String key = entry.getKey().toString();
           Matcher matcher = patternMatcher.matcher(key);
           if (matcher.matches()) {
               // The list is created only on the first hit, so a search with no match leaves the
               // result null.
               if (matchedKeys == null) {
                   matchedKeys = new ArrayList(3);
               }
               matchedKeys.add(entry.getValue());
           }
        }
        return matchedKeys;
    }
    
    /**
     * Returns a string representation of this map 
     * @return a string representation of this map
     */
    public final String toString() {
        // Builds "{k=v, ...}" in the wrapped map's iteration order. A null key drops the "k="
        // part, a null value prints nothing, and a String[] value prints only its first element,
        // so key "id" with array {"7","8"} prints as id=7.
        WilyStringBuilder aBuffer = new WilyStringBuilder();
        Iterator anIter = fBaseMap.entrySet().iterator();
        boolean isFirst = true;
        aBuffer.append("{");
        while(anIter.hasNext()) {
            if (isFirst) {
                isFirst = false;
            } else {
                aBuffer.append(", ");
            }
            Map.Entry anEntry = (Map.Entry)anIter.next();
            if (anEntry.getKey() != null) {
                aBuffer.append(anEntry.getKey() + "=");
            }
            if (anEntry.getValue() != null) {                               
                if (anEntry.getValue() instanceof String) {
                    aBuffer.append((String)anEntry.getValue());
                } else if (anEntry.getValue() instanceof String[]) {
                    aBuffer.append(((String[]) anEntry.getValue())[0]);
                } else {
                    aBuffer.append(anEntry.getValue().toString());
                }
            }
        }
        aBuffer.append("}");
        return aBuffer.toString();
    }      
    
    /**
     * Looks up the value stored under the given name, optionally ignoring the case of the keys.
     */
    public final Object get(BizDefEncapsulatedPattern name, boolean nameEnsitive) {
        Iterator anIter;
        // Case-sensitive lookups go straight to the wrapped map. Otherwise a linear scan returns
        // the first entry whose lowercased key equals the name's lowercase-only pattern. When keys
        // differ only in case, the iteration order decides which value is returned.
        if (nameEnsitive) return fBaseMap.get(name.getPattern());
        else {
            String aNameValue = name.getLowercaseOnlyPattern(); 
            anIter = fBaseMap.entrySet().iterator();
            while(anIter.hasNext()) {
                Map.Entry anEntry = (Map.Entry)anIter.next();    
                String aKey = anEntry.getKey().toString().toLowerCase();
                if (aKey.equals(aNameValue)) {
                    return anEntry.getValue();
                }
            }
        }
       
        return null;
    }
    
    public final Object get(BizDefEncapsulatedPattern name, boolean nameEnsitive, boolean valueSensitive) {
        // Picks the view from the flags, then looks up the original pattern, or its lowercase-only
        // form when names ignore case. Value-insensitive views return lowercased Strings, not
        // arrays. Example: wrapped {"Id" -> {"AbC"}} with both flags false builds {"id" -> "abc"},
        // so a name whose lowercase-only form is "id" gets "abc".
        Map dealMap = fBaseMap;
        if (nameEnsitive == false) {
            if (valueSensitive == true) {
                if (fLowercaseKeysMap == null) {                    
                    initializeLowercaseKeyMap();            
                }
                dealMap = fLowercaseKeysMap;
            } else {
                if (fLowercaseKeysValuesMap == null) {                    
                    initializeLowercaseKeyValuesMap();            
                }
                dealMap = fLowercaseKeysValuesMap;
            }
        } else if (valueSensitive == false) {
            if (fLowercaseValuesMap == null) {                    
                initializeLowercaseValuesMap();            
            }
            dealMap = fLowercaseValuesMap;
        }
        String patternString = nameEnsitive ? name.getPattern() : name.getLowercaseOnlyPattern();
        return dealMap.get(patternString);
    }
    
    
    /**
     * Keeps each original key and maps it to a lowercased String: the String itself, or the first
     * element of a String[]. Null values, other types and null first elements map to null, which
     * looks the same as a missing key.
     */
    private final void initializeLowercaseValuesMap() {
        fLowercaseValuesMap = new HashMap();
        Iterator anIter = fBaseMap.entrySet().iterator();
        while(anIter.hasNext()) {
            Map.Entry anEntry = (Map.Entry)anIter.next();    
            String key = (String)anEntry.getKey();
            Object value = anEntry.getValue();
            String skey = null;
            if (value != null) {
                if (value instanceof String[]) {
                    skey = ((String[]) value)[0];
                    if (skey != null) skey = skey.toLowerCase();
                } else if (value instanceof String) {
                    skey = (((String)value).toLowerCase());
                }                    
            }
            fLowercaseValuesMap.put(key, skey);            
        }
    }
    
    /**
     * Reduces values the same way as initializeLowercaseValuesMap and also lowercases keys, so
     * keys must be non-null. Keys differing only in case collapse into one entry, and the one
     * iterated last wins.
     */
    private final void initializeLowercaseKeyValuesMap() {
        fLowercaseKeysValuesMap = new HashMap();
        Iterator anIter = fBaseMap.entrySet().iterator();
        while(anIter.hasNext()) {
            Map.Entry anEntry = (Map.Entry)anIter.next();    
            String key = (String)anEntry.getKey();
            Object value = anEntry.getValue();
            String skey = null;
            if (value != null) {
                if (value instanceof String[]) {
                    skey = ((String[]) value)[0];
                    if (skey != null) skey = skey.toLowerCase();
                } else if (value instanceof String) {
                    skey = (((String)value).toLowerCase());
                }                    
            }
            fLowercaseKeysValuesMap.put(key.toLowerCase(), skey);
            
        }
    }
    
    /**
     * Lowercases keys only and keeps values unchanged. Keys differing only in case collapse, and
     * the last one iterated wins.
     */
    private final void initializeLowercaseKeyMap() {
        fLowercaseKeysMap = new HashMap();
        Iterator anIter = fBaseMap.entrySet().iterator();
        while(anIter.hasNext()) {
            Map.Entry anEntry = (Map.Entry)anIter.next();    
            String key = (String)anEntry.getKey();
            Object value = anEntry.getValue();            
            fLowercaseKeysMap.put(key.toLowerCase(), value);
        }
    }    
}
