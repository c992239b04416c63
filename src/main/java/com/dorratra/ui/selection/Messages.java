/*
 * Looks up texts in the package's bundle, which is loaded once when the class initializes. A
 * missing key comes back between '!' marks, so "title" gives "!title!" and the gap shows on screen
 * instead of throwing. The three-argument form fills {0} to {2} of that text through
 * MessageFormat.
 */
package com.dorratra.ui.selection;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of this package, from its messages bundle.
 */
class Messages {
	private static final ResourceBundle kBundle = ResourceBundle.getBundle("com.dorratra.ui.selection.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return kBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object argument1, Object argument2, Object argument3) {
		return MessageFormat.format(getString(key), argument1, argument2, argument3);
	}
}
