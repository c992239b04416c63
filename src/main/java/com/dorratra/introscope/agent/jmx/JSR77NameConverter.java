/*
 * Orders ObjectName keys for JSR77 names so that the metric path runs from the managed type,
 * through the chosen primary keys, to the object's own name. Example: with primary keys
 * [J2EEServer] and the keys j2eeType=Servlet, name=S1, J2EEServer=srv, WebModule=m, the order is
 * j2eeType, J2EEServer, WebModule, name.
 */
package com.dorratra.introscope.agent.jmx;

import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Converts JSR77 names (those with the keys j2eeType and name): j2eeType first, then the primary
 * keys the name has, in the order given, then the other keys sorted, and name last.
 */
public class JSR77NameConverter extends ANameConverter {

	private static final String kTypeKey = "j2eeType";
	private static final String kNameKey = "name";

	private final String[] fPrimaryKeys;

	public JSR77NameConverter(String[] primaryKeys) {
		fPrimaryKeys = primaryKeys;
	}

	/**
	 * Both keys must be present; a name lacking either one is rejected.
	 */
	public boolean IMBeanNameConverter_canConvert(ObjectName name) {
		return name.getKeyProperty(kTypeKey) != null && name.getKeyProperty(kNameKey) != null;
	}

	public String IMBeanNameConverter_convert(ObjectName name) {
		StringBuffer result = startName(name);
		Set used = new HashSet();
		appendKey(result, name, kTypeKey, used);
		// Reserved, so that the sorted keys leave it for the end.
		used.add(kNameKey);
		for (int i = 0; i < fPrimaryKeys.length; i++) {
			appendKey(result, name, fPrimaryKeys[i], used);
		}
		appendRemainingKeysSorted(result, name, used);
		// The name key was held back from the sorted pass; it is taken out of the set again so
		// that it is appended last.
		used.remove(kNameKey);
		appendKey(result, name, kNameKey, used);
		return result.toString();
	}
}
