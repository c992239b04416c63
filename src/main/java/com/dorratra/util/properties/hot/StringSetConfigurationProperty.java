/*
 * Turns a comma-separated configuration value into a HashSet of strings. The short constructor
 * makes the property hot, with no units, refusing null and defaulting to an empty set. The long
 * one leaves every choice to the caller.
 */
package com.dorratra.util.properties.hot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A hot property whose text is a comma-separated list; its value is the Set of the trimmed,
 * non-empty items.
 */
public abstract class StringSetConfigurationProperty extends ConfigurationProperty
{
	private static final String kSeparator = ",";

	/**
	 * A hot property whose default is the empty set.
	 */
	public StringSetConfigurationProperty(String name, String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		// Each instance gets its own empty default set.
		super(name, new HashSet<String>(), descriptionKey, null, true, false, feedback, module, localizer);
	}

	public StringSetConfigurationProperty(String name, Set defaultValue, String descriptionKey, String unitsKey, boolean isHot,
		boolean isNullValid, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		super(name, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
	}

	public Object convert(String value)
	{
		if (value == null)
			return fDefaultValue;
		// Splitting is left to StringUtils.parseList, and duplicates collapse in the set. Each
		// reload builds a new set, so a value already handed to set is never changed by a later
		// reload.
		return new HashSet<String>(Arrays.asList(StringUtils.parseList(value, kSeparator)));
	}
}
