/*
 * Covers AttributeListing, which parses an '&'-separated key=value string, and IndexedProperties.
 * Indexed keys are written and read as arrays, and sparse indexes can be condensed. Typed getters
 * fall back to defaults, and safe getters also warn through feedback. The test localizer appends
 * the arguments to the key.
 */
package com.dorratra.util.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.text.IStringLocalizer;

public class PropertiesTest
{
	@Test
	public void attributeListingReadsTheCompilersParameterString()
	{
		// Each item splits at its first '=', so "label=a=b" gives "a=b", and a key with no '='
		// gives an empty string. Keys come back in order of appearance, values keep '|', ':' and
		// spaces, and a missing key gives null.
		AttributeListing parameters = new AttributeListing("name=Servlets|{classname}:Average Response Time (ms)&label=a=b&temporary");
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> i = parameters.getKeys(); i.hasNext(); )
			keys.add(i.next());
		assertEquals(List.of("name", "label", "temporary"), keys);
		assertEquals("Servlets|{classname}:Average Response Time (ms)", parameters.get("name"));
		assertEquals("a=b", parameters.get("label"));
		assertEquals("", parameters.get("temporary"));
		assertNull(parameters.get("threshold"));
	}

	@Test
	public void indexedKeysAreReplacedAndCondensed() throws Exception
	{
		IndexedProperties properties = new IndexedProperties();
		properties.putIndexedProperties("file", new String[] { "a.pbd", "b.pbd", "c.pbd" });
		// Putting the same base again replaces the whole earlier list, so no b or c index is left
		// over.
		properties.putIndexedProperties("file", new String[] { "x.pbd" });
		assertArrayEquals(new String[] { "x.pbd" }, properties.getIndexedProperties("file"));
		// An absent base gives an empty array here, but the condensing getter below returns null.
		assertEquals(0, properties.getIndexedProperties("none").length);

		properties.load(new StringReader("ignore.3 = c \nignore.1= a\nignore.other=b\n"));
		// The gap between ignore.1 and ignore.3 is condensed into index order, so the result is a
		// then c. Values are trimmed ("c " becomes "c"), and the non-numeric ignore.other is
		// skipped.
		assertArrayEquals(new String[] { "a", "c" }, properties.getAndCondenseAllTrimmedIndexedProperties("ignore"));
		assertNull(properties.getAndCondenseAllTrimmedIndexedProperties("none"));
	}

	@Test
	public void unreadableValuesGiveTheDefaultAndOnlySafeReadersWarn() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ApplicationFeedback feedback = new ApplicationFeedback("test", new Module("test"), SeverityLevel.INFO, new PrintStream(bytes, true, "UTF-8")) {};
		IStringLocalizer localizer = new IStringLocalizer()
		{
			public String IStringLocalizer_getLocalizedString(String key)
			{
				return key;
			}

			public String IStringLocalizer_getFormattedLocalizedString(String key, String... arguments)
			{
				return key + String.join(",", arguments);
			}
		};
		IndexedProperties properties = new IndexedProperties();
		properties.load(new StringReader("flag=yes\nwait=0\ncount=x\nlist= a, ,b\nenabled= TRUE \n"));

		// Plain getters give the default for unreadable text: "yes" gives true and "x" gives 7. An
		// absent int gives 0. " TRUE " reads as true, and empty list items are dropped after
		// trimming. None of them writes output.
		assertTrue(properties.getBooleanProperty("flag", true));
		assertEquals(7, properties.getIntProperty("count", 7));
		assertEquals(0, properties.getIntProperty("absent"));
		assertTrue(properties.getBooleanProperty("enabled"));
		assertArrayEquals(new String[] { "a", "b" }, properties.safeGetSeparatedProperty("list", ",", null));
		assertEquals("", bytes.toString("UTF-8"));

		assertTrue(properties.safeGetBooleanProperty("flag", true, feedback, localizer));
		// The safe getters warn with the key, the text and the default. "yes" is not a boolean,
		// and 0 is not positive, so 5 is used.
		assertEquals(5, properties.safeGetPositiveIntProperty("wait", 5, feedback, localizer));
		assertEquals("[WARN] [test] Indexed_Properties_Invalid_Boolean_Valueflag,yes,true\n"
			+ "[WARN] [test] Indexed_Properties_Invalid_Positive_Integer_Valuewait,0,5\n", bytes.toString("UTF-8").replace("\r", ""));
	}
}
