/*
 * Tracks registered properties and property sets against each newly read configuration, and keeps
 * in fLastText the text each property was last seen with. add registers a property or set and can
 * apply its current value at once. onChange swaps in the new configuration, then runs update on
 * every single property and then on every set. Only properties whose text differs are reported;
 * hot ones are also converted and set. A set's set() runs once, after all of its changed members.
 * The public mutators are synchronized on the manager, so a reload and a registration never
 * interleave.
 */
package com.dorratra.util.properties.hot;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Keeps the agent's configuration properties up to date. Each time the configuration is read
 * again, onChange compares the text of every registered property with the text seen last; a hot
 * property whose text changed is converted and set, a property that is not hot only has the change
 * reported.
 */
public class ConfigurationManager implements IConfigurationListener
{
	/**
	 * Not final because onChange replaces it; every lookup reads whichever configuration is
	 * current at that moment.
	 */
	private IndexedProperties fProperties;
	private final List<ConfigurationProperty> fSingleProperties = new ArrayList<ConfigurationProperty>();
	private final List<ConfigurationPropertySet> fPropertySets = new ArrayList<ConfigurationPropertySet>();
	/** The text of each registered property when it was last looked at. */
	private final Map<ConfigurationProperty, String> fLastText = new IdentityHashMap<ConfigurationProperty, String>();

	public ConfigurationManager(IndexedProperties properties)
	{
		fProperties = properties;
	}

	/**
	 * Registers property and sets its current value at once.
	 */
	public void add(ConfigurationProperty property)
	{
		add(property, true);
	}

	/**
	 * @param setNow whether property is set to its current value at once, rather than at its
	 *        first change
	 */
	public synchronized void add(ConfigurationProperty property, boolean setNow)
	{
		// The text is recorded even when setNow is false, so the first onChange acts only if the
		// text differs from what it was at registration.
		String text = fProperties.getProperty(property.fName);
		fSingleProperties.add(property);
		fLastText.put(property, text);
		if (setNow)
			apply(property, text);
	}

	/**
	 * Registers the properties of set; with setNow, sets each to its current value and then
	 * calls set.set().
	 */
	public synchronized void add(ConfigurationPropertySet set, boolean setNow)
	{
		fPropertySets.add(set);
		// The loop runs over a copy, so members added to the set from inside convert or set cannot
		// disturb it.
		for (ConfigurationProperty property : snapshot(set))
		{
			String text = fProperties.getProperty(property.fName);
			fLastText.put(property, text);
			if (setNow)
				apply(property, text);
		}
		if (setNow)
			set.set();
	}

	/**
	 * Stops watching the properties of set; with setBack, sets each back to its default and then
	 * calls set.set().
	 */
	public synchronized void remove(ConfigurationPropertySet set, boolean setBack)
	{
		// A set that is not registered is left alone, so removing it twice does nothing and set()
		// is not called.
		if (!fPropertySets.remove(set))
			return;
		for (ConfigurationProperty property : snapshot(set))
		{
			// Dropping the recorded text means that adding the set again starts from the
			// configuration current at that time.
			fLastText.remove(property);
			if (setBack)
				apply(property, null);
		}
		if (setBack)
			set.set();
	}

	/**
	 * Takes the configuration as read again, and passes on what changed in it.
	 */
	public synchronized void onChange(IndexedProperties properties)
	{
		fProperties = properties;
		// set() may add or remove properties, so the lists are copied first.
		List<ConfigurationProperty> singles = new ArrayList<ConfigurationProperty>(fSingleProperties);
		for (ConfigurationProperty property : singles)
			update(property);

		List<ConfigurationPropertySet> sets = new ArrayList<ConfigurationPropertySet>(fPropertySets);
		for (ConfigurationPropertySet set : sets)
		{
			// A set removed by an earlier set() call during this same pass is skipped.
			if (!fPropertySets.contains(set))
				continue;
			boolean changed = false;
			// The loop uses |= rather than ||, so every member is updated and recorded even after
			// one has already changed.
			for (ConfigurationProperty property : snapshot(set))
				changed |= update(property);
			if (changed)
				set.set();
		}
	}

	/**
	 * Answers whether the property was set.
	 */
	private boolean update(ConfigurationProperty property)
	{
		String text = fProperties.getProperty(property.fName);
		String last = fLastText.get(property);
		// Null-safe comparison: an absent property that stays absent counts as unchanged. Text is
		// compared raw, so last "5" and new " 5" differ and the property is converted again even
		// though the value is the same.
		if ((text == null) ? (last == null) : text.equals(last))
			return false;
		// The new text is recorded before conversion, so an invalid text is warned about once, not
		// again at every reload that leaves it unchanged.
		fLastText.put(property, text);
		if (!property.fIsHot)
		{
			property.reportChange(text);
			return false;
		}
		// The report names the converted value, so invalid text is reported as the default that
		// replaced it.
		property.reportChange(property.toText(apply(property, text)));
		return true;
	}

	/**
	 * Converts the text and sets the value; returns the value.
	 */
	private static Object apply(ConfigurationProperty property, String text)
	{
		Object value = property.convert(text);
		// A null from convert reaches set only when the property accepts null; otherwise the
		// property keeps its old value, but the null is still returned for the report.
		if (value != null || property.fIsNullValid)
			property.set(value);
		return value;
	}

	private static List<ConfigurationProperty> snapshot(ConfigurationPropertySet set)
	{
		return new ArrayList<ConfigurationProperty>(set.fProperties);
	}
}
