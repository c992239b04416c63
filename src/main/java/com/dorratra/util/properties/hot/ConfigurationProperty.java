/*
 * Holds what a property needs to be converted, set and reported: its name, default, message keys,
 * hot and null flags, and the feedback channel and localizer used for notices.
 * ConfigurationManager calls convert on the configuration text, set with the result, and
 * reportChange with toText of the value. Subclasses override convert to parse the text and call
 * invalidValue to fall back to the default with a warning.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * One agent property that a ConfigurationManager hands, converted, to set(Object): when it is
 * added and, if the property is hot, again each time its text in the configuration changes.
 * This base class passes the text on as it is.
 */
public abstract class ConfigurationProperty
{
	/**
	 * Description key passed by the typed hot subclasses, so their change notices carry the same
	 * localized description.
	 */
	static final String kHotPropertyDescriptionKey = "Hot_Property_Configuration_Property";

	final String fName;
	final Object fDefaultValue;
	final String fDescriptionKey;
	final String fUnitsKey;
	final boolean fIsHot;
	final boolean fIsNullValid;
	final IModuleFeedbackChannel fFeedback;
	final Module fModule;
	final IStringLocalizer fLocalizer;

	/**
	 * @param isNullValid whether set may be called with null; if not, a null value is not passed on
	 */
	public ConfigurationProperty(String name, Object defaultValue, String descriptionKey, String unitsKey, boolean isHot,
		boolean isNullValid, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
	{
		fName = name;
		fDefaultValue = defaultValue;
		fDescriptionKey = descriptionKey;
		fUnitsKey = unitsKey;
		fIsHot = isHot;
		fIsNullValid = isNullValid;
		fFeedback = feedback;
		fModule = module;
		fLocalizer = localizer;
	}

	/**
	 * Turns the text of the property (null when it is absent) into the value given to set.
	 */
	public Object convert(String value)
	{
		// Absent text gives the default; any text that is present, even empty, is passed on
		// unchanged.
		return (value == null) ? fDefaultValue : value;
	}

	/**
	 * Takes a new value of the property. Does nothing here: subclasses act on the value.
	 */
	public void set(Object value)
	{
	}

	/**
	 * Reports text that convert cannot read, and gives the default in its place.
	 */
	Object invalidValue(String value)
	{
		// The warning shows the bad text as it was given, before any trimming, and shows the
		// default through toText so that subclasses can name it their own way.
		fFeedback.warn(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Configuration_Property_Invalid_Value",
			fName, value, toText(fDefaultValue)));
		return fDefaultValue;
	}

	/**
	 * The text that names a value of the property in a message.
	 */
	String toText(Object value)
	{
		return String.valueOf(value);
	}

	/**
	 * Reports a change of the property: applied if it is hot, else waiting for a restart.
	 */
	void reportChange(String value)
	{
		// Description and units are added only when their keys are given. For example, with a
		// units key and value "30", the arguments are the name, "30", a space plus the localized
		// units, and "" for the description.
		String description = (fDescriptionKey == null) ? "" : " (" + fLocalizer.IStringLocalizer_getLocalizedString(fDescriptionKey) + ")";
		String units = (fUnitsKey == null) ? "" : " " + fLocalizer.IStringLocalizer_getLocalizedString(fUnitsKey);
		String key = fIsHot ? "Configuration_Property_Changed" : "Configuration_Property_Changed_Needs_Restart";
		fFeedback.info(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(key, fName, String.valueOf(value), units, description));
	}
}
