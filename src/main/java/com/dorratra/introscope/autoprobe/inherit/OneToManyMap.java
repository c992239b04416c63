package com.dorratra.introscope.autoprobe.inherit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map whose put collects all values for a key in a list.
 */
public class OneToManyMap extends HashMap {

	private static final long serialVersionUID = -9217257719459254391L;

	/**
	 * Returns the list now stored for the key, not the previous value that Map.put normally
	 * returns.
	 */
	public Object put(Object key, Object value) {
        List valueContainer = (List) get(key);
        if ( valueContainer == null ) {
            valueContainer = new ArrayList();
        }
        valueContainer.add(value);
        // Putting the list back is needed when it was just created.
        return super.put(key, valueContainer);
    }
}
