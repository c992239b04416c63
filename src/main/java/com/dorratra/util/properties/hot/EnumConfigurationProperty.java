/*
 * Maps configuration text to the index of a matching choice and maps that index back again. As a
 * result, toText names a value by its choice when a change is reported.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A hot property whose text is one of a list of choices, in any case; its value is the Integer
 * position of that choice in the list.
 */
public abstract class EnumConfigurationProperty extends ConfigurationProperty
{
	private final String[] fChoices;

	public EnumConfigurationProperty(String name, Integer defaultValue, String[] choices, IModuleFeedbackChannel feedback, Module module,
		IStringLocalizer localizer)
	{
		super(name, defaultValue, kHotPropertyDescriptionKey, null, true, false, feedback, module, localizer);
		fChoices = choices;
	}

	public Object convert(String value)
	{
		if (value == null)
			return fDefaultValue;
		// Only surrounding blanks and letter case are ignored. For example, with choices {"off",
		// "on"}, " ON " gives 1, while "o n" matches nothing and gives the default after a
		// warning.
		String text = value.trim();
		for (int i = 0; i < fChoices.length; i++)
		{
			if (fChoices[i].equalsIgnoreCase(text))
				return Integer.valueOf(i);
		}
		return invalidValue(value);
	}

	String toText(Object value)
	{
		return fChoices[((Integer)value).intValue()];
	}
}
