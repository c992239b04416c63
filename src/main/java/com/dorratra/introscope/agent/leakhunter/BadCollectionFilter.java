package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.util.Glob;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Decides by class name, with glob patterns, which objects get no tracked reference.
 */
public class BadCollectionFilter
{
    public final static String kWeakHashMapBannedGlob = "java.util.WeakHashMap*";

    private Glob[] fGlobs;
    private final HashMap fCache;

    /**
     * Create a new instance of BadCollectionFilter. A bad collection is a collection for which a reference should not be kept.
     * 
     * @param globs An array of strings containing the names of classes that we don't want the reference to be kept for. Note that globbing works on those strings. Thus, if we don't want class
     *            fullyQualified to be tracked but all its subclasses we can have something like fullyQualified*
     */
    public BadCollectionFilter(String[] globs)
    {
        // Maps each class name to its Boolean verdict. Entries are cleared when an ignore pattern
        // is added; a new filter starts empty.
        fCache = new HashMap(1009);

        ArrayList array = new ArrayList();

        // WeakHashMap references are never tracked.
        array.add(new Glob(kWeakHashMapBannedGlob));

        for (int i = 0; i < globs.length; ++i)
        {
            // Blank entries are skipped so that an empty property adds no pattern.
            if (globs[i].length() != 0)
            {
                array.add(new Glob(globs[i]));
            }
        }

        fGlobs = (Glob[])array.toArray(new Glob[array.size()]);
    }

    /**
     * Check if a reference should be kept for the collection passed in parameter
     * 
     * @param className Name of the collection
     */
    public boolean isOK(String className)
    {
        // Each class name is matched against the globs once, under the cache lock, and answered
        // from the cache afterwards.
        Boolean b;
        synchronized (fCache)
        {
            b = (Boolean)fCache.get(className);
            if (b == null)
            {
                b = computeIsOK(className) ? Boolean.TRUE : Boolean.FALSE;
                fCache.put(className, b);
            }
        }
        return b.booleanValue();
    }

    private boolean computeIsOK(String className)
    {
        for (int i = 0; i < fGlobs.length; ++i)
        {
            if (fGlobs[i].matches(className))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Add an ignore condition for the class having the name passed in parameter. The caller is responsible for state synchronization
     * 
     * @param className name (or glob) of the class to ignore
     */
    public void ignoreClassOfName(String className)
    {
        Glob[] newGlobs = new Glob[fGlobs.length + 1];
        System.arraycopy(fGlobs, 0, newGlobs, 0, fGlobs.length);
        newGlobs[fGlobs.length] = new Glob(className);
        synchronized (fCache)
        {
            fGlobs = newGlobs;
            fCache.clear();
        }
    }
}
