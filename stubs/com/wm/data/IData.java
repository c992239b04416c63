// Stands in for the webMethods Integration Server's IData: the pipeline of named values a service reads and writes.
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Here IData is a map-backed class made with new; in webMethods, IData is an interface whose
 * instances come from IDataFactory.create.
 */
public class IData
{
	final Map<String, Object> fValues = new LinkedHashMap<String, Object>();
}
