/*
 * Builds the release-and-build text by formatting one localized pattern with the release and build
 * strings, all read through the localizer passed to the method.
 */
package com.dorratra.introscope.install;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * The product's release and build, from the version strings bundle.
 */
public class IntroscopeVersion implements IVersion
{
	public IntroscopeVersion(IStringLocalizer localizer)
	{
	}

	public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer)
	{
		return localizer.IStringLocalizer_getFormattedLocalizedString("Release_And_Build_String",
			localizer.IStringLocalizer_getLocalizedString("Release_String_Key"),
			localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key"));
	}
}
