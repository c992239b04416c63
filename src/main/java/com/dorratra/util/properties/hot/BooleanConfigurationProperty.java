/*
 * Converts raw property text for ConfigurationProperty: an absent value gives the default,
 * recognized text gives a Boolean, and anything else goes to invalidValue.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A hot property read as a Boolean: "true" or "false" in any case.
 */
public abstract class BooleanConfigurationProperty extends ConfigurationProperty
{
	public BooleanConfigurationProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		super(name, defaultValue, kHotPropertyDescriptionKey, null, true, false, feedback, module, localizer);
	}

	public Object convert(String value)
	{
		if (value == null)
			return fDefaultValue;
		String text = value.trim();
		if (text.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (text.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		// Example: " TRUE " gives Boolean.TRUE, while "yes" is passed to invalidValue untrimmed.
		return invalidValue(value);
	}
}
