// Stands in for the webMethods Integration Server's ValuesEmulator: static access to the values of an IData by key.
package com.wm.data;

public class ValuesEmulator
{
	public static Object get(IData data, String key)
	{
		return data.fValues.get(key);
	}

	public static String getString(IData data, String key)
	{
		Object value = data.fValues.get(key);
		return (value == null) ? null : value.toString();
	}

	public static void put(IData data, String key, Object value)
	{
		data.fValues.put(key, value);
	}

	public static void remove(IData data, String key)
	{
		data.fValues.remove(key);
	}
}
