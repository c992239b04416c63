// Stands in for the CICS Transaction Gateway client's channel: named containers that travel with an
// ECI request instead of a commarea.
package com.ibm.ctg.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Channel
{
	private final String fName;
	private final Map<String, String> fContainers = new LinkedHashMap<String, String>();

	public Channel(String name)
	{
		fName = name;
	}

	/**
	 * Adds (or replaces) the container of that name, holding the text.
	 */
	public void createContainer(String name, String data)
	{
		fContainers.put(name, data);
	}
}
