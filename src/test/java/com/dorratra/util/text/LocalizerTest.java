/*
 * Checks that MultipleResourceBundleStringLocalizer looks up a key in its bundles in the order
 * given. It also checks that an unknown key falls back to the key itself. Finally, it checks that
 * formatted messages localize their arguments unless flagged not to.
 */
package com.dorratra.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorratra.util.feedback.SystemOutFeedbackChannel;

public class LocalizerTest
{
	private final IStringLocalizer fLocalizer = new MultipleResourceBundleStringLocalizer(
			new SystemOutFeedbackChannel("test"), getClass().getClassLoader(),
			new String[] { "com.dorratra.util.text.Missing", "com.dorratra.util.text.First", "com.dorratra.util.text.Second" });

	@Test
	public void bundlesAreSearchedInOrder()
	{
		// "shared" is expected to come from First, so First must be searched before Second.
		assertEquals("first", fLocalizer.IStringLocalizer_getLocalizedString("shared"));
		assertEquals("World", fLocalizer.IStringLocalizer_getLocalizedString("world"));
		// A key that no bundle holds comes back unchanged, not as null.
		assertEquals("no.such.key", fLocalizer.IStringLocalizer_getLocalizedString("no.such.key"));
		assertEquals("Hello a, from b", fLocalizer.IStringLocalizer_getFormattedLocalizedString("greeting", "a", "b"));
	}

	@Test
	public void argumentsAreLocalizedUnlessFlaggedOff()
	{
		// Each argument is followed by its flag. With true, "world" is localized to World; with
		// false, the second "world" stays as it is.
		assertEquals("Hello World, from world",
				new FormattedLocalizableMessage("greeting", "world", true, "world", false).ILocalizableMessage_getLocalizedMessage(fLocalizer));
		// An argument that is itself a message is localized as well: "shared" gives "first".
		assertEquals("Hello World, from first",
				new FormattedLocalizableMessage("greeting", "world", new SimpleLocalizableMessage("shared")).ILocalizableMessage_getLocalizedMessage(fLocalizer));
	}
}
