/*
 * Subclasses pass their own bundle names and the keys of their long and short names. The
 * constructor appends the product's version-strings bundle to those names and builds one localizer
 * over all of them. printBanner then writes two lines to standard output through that localizer.
 */
package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

/**
 * Prints the name and version of a component of the product: its names come from its own
 * bundles, the release and build from the product's version strings.
 */
public abstract class AIntroscopeVersionPrinter
{
	private static final String kVersionStrings = "com.dorratra.introscope.properties.IntroscopeVersionStrings"; //$NON-NLS-1$

	private final IStringLocalizer fLocalizer;
	private final String fLongNameKey;
	private final String fShortNameKey;

	protected AIntroscopeVersionPrinter(String[] bundleNames, ClassLoader loader, String longNameKey, String shortNameKey)
	{
		// The array is one slot longer than the caller's, so the version bundle goes last; two
		// bundle names, for example, give three entries with the version bundle at index 2.
		String[] bundles = new String[bundleNames.length + 1];
		System.arraycopy(bundleNames, 0, bundles, 0, bundleNames.length);
		bundles[bundleNames.length] = kVersionStrings;
		// Localizer feedback goes to standard output under the concrete subclass's name, since
		// getClass() returns the runtime class.
		fLocalizer = new MultipleResourceBundleStringLocalizer(new SystemOutFeedbackChannel(getClass().getName()), loader, bundles);
		fLongNameKey = longNameKey;
		fShortNameKey = shortNameKey;
	}

	/**
	 * Prints "long name (short name)" and, on the next line, the release and build.
	 */
	public void printBanner()
	{
		System.out.println(fLocalizer.IStringLocalizer_getLocalizedString(fLongNameKey) + " ("
			+ fLocalizer.IStringLocalizer_getLocalizedString(fShortNameKey) + ")");
		// The release and build are read through the same localizer, so the appended version
		// bundle has to supply their keys.
		System.out.println(new IntroscopeVersion(fLocalizer).IVersion_getReleaseAndBuildString(fLocalizer));
	}
}
