/*
 * Gives subclasses helpers that write properties and file contents line by line to the log
 * channel, each batch under its own Feedback label. Subclasses must set log before calling them,
 * and errors while reading or writing entries are logged instead of thrown.
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for services that dump files and properties.
 */
public class Service {

    /**
     * Channel that we log to.
     */
    protected IModuleFeedbackChannel log;

    /**
     * Dump the properties, sorted by key. 
     */
    protected void dumpProperties (Map props) {
        Feedback feedback = new Feedback(log, "Properties");

        List sortedKeys = new ArrayList(props.keySet());
        // safeComparator catches compareTo failures itself and returns 0 for them.
        Collections.sort(sortedKeys, safeComparator);
        
        try {
            for (Iterator i = sortedKeys.iterator(); i.hasNext(); ) {
                Object key = i.next();
                feedback.info(getString(key) + "=" + getString(props.get(key)));
            }
        } catch (Exception x) {
            feedback.error("Unable to dump properties", x);   
        }
    }
    
    /**
     * Comparator that only sorts Comparable objects.  Otherwise it returns 0.
     */
    private static final Comparator safeComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            // Mixed types such as a String and an Integer make compareTo throw ClassCastException,
            // which lands in the catch and yields 0.
            if (o1 instanceof Comparable && o2 instanceof Comparable) {  
                try {
                    Comparable c1 = (Comparable)o1;
                    Comparable c2 = (Comparable)o2;
                    return c1.compareTo(c2);
                } catch (Exception e) {
                    return 0;   
                }
            }
            
            return 0; 
        }    
    };

    
    /**
     * Dump a file to the log.  Ignore empty lines and lines that start with '#'.
     */
    protected void dumpFile (File file) {
        if (file == null || !file.exists()) {
            return;
        }

        Feedback feedback = new Feedback(log, file.getName());
        feedback.info("Dumping file " + file.getAbsolutePath());
        
        // try-with-resources closes the reader whether reading ends normally or with an error.
        try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first means whitespace-only lines and indented '#' lines are skipped
                // too.
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;   
                }
                
    			feedback.info(line);
            }
        } catch (Exception e) {
            feedback.error("Error dumping file " + file.getAbsolutePath(), e);   
        }        
    }
    
    /**
     * Convert a properties key or value to a readable string.
     */
    protected String getString (Object key) {
        // Turns a failing toString into text, so one bad entry still yields a line instead of
        // aborting the dump.
        if (key == null) {
            return "null";   
        }
        
        try {
            return key.toString();   
        } catch (Exception x) {
            return "{ error occured: " + x.toString() + " }";   
        }
    }
    
}
