/*
 * Gives a product's release and build as localized text.
 */
package com.dorratra.util.version;

import com.dorratra.util.text.IStringLocalizer;

/**
 * The version of a product.
 */
public interface IVersion
{
	public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer);
}
