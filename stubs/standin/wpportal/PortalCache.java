// Stand-in for the application server's distributed map cache: a named map with a capacity that
// drops its eldest entry when full.
package standin.wpportal;

import java.util.LinkedHashMap;
import java.util.Map;

public class PortalCache
{
	private Map<Object, Object> fEntries;

	public void configure(final int capacity, String name)
	{
		fEntries = new LinkedHashMap<Object, Object>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
			{
				return size() > capacity;
			}
		};
	}

	public Object get(Object key)
	{
		return fEntries.get(key);
	}

	public void put(Object key, Object value)
	{
		fEntries.put(key, value);
	}
}
