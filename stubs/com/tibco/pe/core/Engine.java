// Stands in for the TIBCO BusinessWorks engine's main class: its static properties name the engine (BWAgentNamer reads them by reflection).
package com.tibco.pe.core;

import java.util.HashMap;
import java.util.Map;

public class Engine
{
	/**
	 * The engine's properties: null until the engine has started.
	 */
	public static Props props;

	public static class Props
	{
		private final Map<String, String> fValues = new HashMap<String, String>();

		public Props(Map<String, String> values)
		{
			fValues.putAll(values);
		}

		public String getString(String key)
		{
			return fValues.get(key);
		}
	}

	public static void start(Map<String, String> properties)
	{
		props = new Props(properties);
	}
}
