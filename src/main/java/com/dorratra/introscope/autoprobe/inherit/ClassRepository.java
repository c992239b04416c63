package com.dorratra.introscope.autoprobe.inherit;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

/**
 * Holds a snapshot of the loaded classes, keyed by name. Classes loaded later are missed until
 * generateClassMappings runs again, and a rerun appends to the existing lists.
 */
public class ClassRepository {

    private Instrumentation fInstrumentation;
    private Map fClassMapping = new OneToManyMap();

    public ClassRepository(Instrumentation instrumentation) {
        this.fInstrumentation = instrumentation;
        generateClassMappings();
    }

    /**
     * Maps each loaded class name to all loaded classes with that name
     */
    public void generateClassMappings() {
        Class[] allClasses = fInstrumentation.getAllLoadedClasses();
        for (int i=0;i<allClasses.length;i++) {
            Class cls = allClasses[i];
            // Array and primitive classes are not indexed.
            if (!cls.isArray() && !cls.isPrimitive()) {
                fClassMapping.put(cls.getName(), cls);
            } 
        }
    }
    /**
     * @param className
     * @return Returns true if there are multiple classes matching this class name
     */
    public boolean hasMultipleClasses(String className) {
        List classList = (List)fClassMapping.get(className);
        if (classList==null) {
            // when nothing matches return false
            return false;
        }
        if (classList.size()==1) {
            return false;
        }
        return true;
    }

    public Class getMatchingClass(String className) {
        List classList = (List)fClassMapping.get(className);
        if (classList==null) {
            // when nothing matches return null
            return null;
        }
        // With several same-named classes, this returns whichever the instrumentation listed
        // first.
        return (Class) classList.get(0);
    }

    public List getMatchingClasses(String className) {
        List classList = (List)fClassMapping.get(className);
        // Returns null for an unknown name; otherwise returns the internal list itself.
        return classList;
    }

}
