/*
 * Parses the configuration text as a decimal Integer for a hot property that refuses null, and
 * falls back to the default with a warning on bad text.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A hot property read as an Integer.
 */
public abstract class IntegerConfigurationProperty extends ConfigurationProperty
{
	public IntegerConfigurationProperty(String name, Integer defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		super(name, defaultValue, kHotPropertyDescriptionKey, null, true, false, feedback, module, localizer);
	}

	public Object convert(String value)
	{
		if (value == null)
			return fDefaultValue;
		try
		{
			// The text is trimmed first, so " 42 " gives 42. "4.2", or a number beyond the int
			// range, throws and takes the default.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException e)
		{
			return invalidValue(value);
		}
	}
}
