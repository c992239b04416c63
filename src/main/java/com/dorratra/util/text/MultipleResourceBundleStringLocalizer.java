/*
 * Loads the named bundles once, for the default locale and through the given class loader, and
 * answers each lookup from the first bundle that holds the key. Formatting goes through the same
 * lookup, so a missing key is itself used as the pattern.
 */
package com.dorratra.util.text;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Looks each key up in a list of resource bundles, in the order given. A bundle that cannot be
 * loaded is reported and skipped; a key found in no bundle is returned as it is.
 */
public class MultipleResourceBundleStringLocalizer implements IStringLocalizer
{
	private final IModuleFeedbackChannel fFeedback;
	private final List<ResourceBundle> fBundles = new ArrayList<ResourceBundle>();

	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader loader, String[] bundleNames)
	{
		fFeedback = feedback;
		for (int i = 0; i < bundleNames.length; i++)
		{
			try
			{
				// Bundle order sets priority: a key in an earlier bundle hides the same key in a
				// later one.
				fBundles.add(ResourceBundle.getBundle(bundleNames[i], Locale.getDefault(), loader));
			}
			catch (MissingResourceException e)
			{
				fFeedback.debug("Resource bundle not found: " + bundleNames[i]); // $NON-NLS-1$
			}
		}
	}

	public String IStringLocalizer_getLocalizedString(String key)
	{
		for (ResourceBundle bundle : fBundles)
		{
			if (bundle.containsKey(key))
				return bundle.getString(key);
		}
		// Returning the key keeps messages readable when text is missing, and the debug line names
		// the key.
		fFeedback.debug("No text for key: " + key); // $NON-NLS-1$
		return key;
	}

	public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments)
	{
		// MessageFormat treats single quotes as escapes, so apostrophes in a pattern must be
		// doubled. For example, "{0} files" with "3" gives "3 files".
		return MessageFormat.format(IStringLocalizer_getLocalizedString(key), (Object[]) arguments);
	}
}
