/*
 * Drives ConfigurationManager with property objects whose set methods record into fSet. Each
 * onChange passes a new IndexedProperties snapshot. A property is set again only when its text
 * changes, and invalid text falls back to the default with a warning. A ConfigurationPropertySet
 * gets a single set() call after its members change. The log stream and localizer are static and
 * shared.
 */
package com.dorratra.util.properties.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

public class HotPropertiesTest
{
	private static final Module kModule = new Module("test");
	/**
	 * The log is shared across tests, so checks search it by indexOf rather than comparing the
	 * whole text.
	 */
	private static final ByteArrayOutputStream kLog = new ByteArrayOutputStream();
	private static final IModuleFeedbackChannel kFeedback = new ApplicationFeedback("test", kModule, SeverityLevel.INFO, new PrintStream(kLog, true)) {};
	private static final IStringLocalizer kLocalizer = new IStringLocalizer()
	{
		public String IStringLocalizer_getLocalizedString(String key)
		{
			return key;
		}

		public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments)
		{
			return key + Arrays.asList(arguments);
		}
	};

	private final List<Object> fSet = new ArrayList<Object>();

	/**
	 * Arguments alternate key and value.
	 */
	private static IndexedProperties properties(String... pairs)
	{
		IndexedProperties properties = new IndexedProperties();
		for (int i = 0; i < pairs.length; i += 2)
			properties.setProperty(pairs[i], pairs[i + 1]);
		return properties;
	}

	@Test
	public void hotPropertyIsSetWhenAddedAndOnlyWhenItsTextChanges()
	{
		ConfigurationManager manager = new ConfigurationManager(properties());
		manager.add(new IntegerConfigurationProperty("frequency", 15000, kFeedback, kModule, kLocalizer)
		{
			public void set(Object value)
			{
				fSet.add(value);
			}
		}, true);
		manager.onChange(properties("frequency", "7500", "other", "1"));
		manager.onChange(properties("frequency", "7500"));
		manager.onChange(properties("frequency", "often"));
		manager.onChange(properties());
		// The trace runs as follows. Adding with true sets the default 15000 at once. The text
		// "7500" sets 7500, and the same text again sets nothing. "often" is invalid, so the
		// default 15000 is set. The key then vanishes, so 15000 is set again even though the value
		// is unchanged.
		assertEquals(List.of(15000, 7500, 15000, 15000), fSet);
		// the invalid text is reported, then the change with the default that is used
		String log = kLog.toString();
		int invalid = log.indexOf("Configuration_Property_Invalid_Value[frequency, often, 15000]");
		assertTrue(log, invalid != -1 && log.indexOf("Configuration_Property_Changed[frequency, 15000, ", invalid) != -1);
		// The invalid text itself is never reported as the changed value.
		assertFalse(log, log.contains("Configuration_Property_Changed[frequency, often"));
	}

	@Test
	public void setIsToldOnceAfterItsChangedPropertiesAndColdOnesWaitForRestart()
	{
		ConfigurationManager manager = new ConfigurationManager(properties("a", "false"));
		ConfigurationPropertySet set = new ConfigurationPropertySet()
		{
			public void set()
			{
				fSet.add("set");
			}
		};
		set.add(new BooleanConfigurationProperty("a", Boolean.FALSE, kFeedback, kModule, kLocalizer)
		{
			public void set(Object value)
			{
				fSet.add("a=" + value);
			}
		});
		set.add(new EnumConfigurationProperty("b", 0, new String[] { "never", "before", "after" }, kFeedback, kModule, kLocalizer)
		{
			public void set(Object value)
			{
				fSet.add("b=" + value);
			}
		});
		// Adding with false sets nothing at once, which is why fSet starts with the first change.
		manager.add(set, false);
		manager.add(new StringSetConfigurationProperty("cold", null, null, null, false, true, kFeedback, kModule, kLocalizer)
		{
			public void set(Object value)
			{
				fSet.add("cold=" + value);
			}
		}, false);

		// Only b changes: "AFTER" maps to index 2 ignoring case, and set() follows once. The
		// property named cold is not set although its text changed.
		manager.onChange(properties("a", "false", "b", "AFTER", "cold", "x,y"));
		manager.remove(set, true);
		// Removing with true set the members to their defaults, a=false and b=0, and called set()
		// once. This later change reaches nothing.
		manager.onChange(properties("b", "never"));
		assertEquals(List.of("b=2", "set", "a=false", "b=0", "set"), fSet);
	}

	@Test
	public void stringSetSplitsTheList()
	{
		StringSetConfigurationProperty property = new StringSetConfigurationProperty("keys", "Hot_Property_Configuration_Property", kFeedback, kModule, kLocalizer) {};
		// Items are split on commas, trimmed, and cleared of empties and duplicates, while null
		// gives an empty set.
		assertEquals(Set.of("a", "b"), property.convert(" a, b ,,a"));
		assertEquals(Set.of(), property.convert(null));
	}
}
