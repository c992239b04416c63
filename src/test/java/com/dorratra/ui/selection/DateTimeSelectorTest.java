/*
 * Exercises the text field of a DateTimeSelector. A date set in code shows in the short locale
 * format and fires no event. Typing the now keyword, in any case and with padding, yields
 * NOW_TIME, rewrites the text and fires "Date Changed". Empty text reads as null, and unparseable
 * text makes getDate throw DateFormatException.
 */
package com.dorratra.ui.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

import com.dorratra.util.datetime.DateFormatException;

public class DateTimeSelectorTest
{
	@Test
	public void textDatesAndListeners() throws Exception
	{
		DateTimeSelector selector = new DateTimeSelector();
		// The test relies on the text field being the selector's first child component.
		JTextField field = (JTextField) selector.getComponent(0);
		List<String> events = new ArrayList<>();
		selector.addActionListener(e -> events.add(e.getActionCommand()));

		Calendar calendar = Calendar.getInstance();
		// Seconds and milliseconds are zeroed because the short format drops them, so the date
		// must survive the round trip through the displayed text to equal the original.
		calendar.set(2026, Calendar.MARCH, 31, 11, 30, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();
		selector.setDate(date);
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date), field.getText());
		assertEquals(date, selector.getDate());
		// setDate notifies no listener.
		assertTrue(events.isEmpty());

		field.setText(" " + DateTimeSelector.NOW_STRING.toUpperCase() + " ");
		assertEquals(DateTimeSelector.NOW_TIME, selector.getDate());
		assertEquals(DateTimeSelector.NOW_STRING, field.getText());
		assertEquals(List.of("Date Changed"), events);

		field.setText("");
		assertNull(selector.getDate());

		field.setText("2026-13-01");
		try
		{
			selector.getDate();
			fail();
		}
		catch (DateFormatException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("'2026-13-01' is not a valid date."));
		}
		// Across the empty text and the invalid date, exactly one more event arrived.
		assertEquals(2, events.size());
	}
}
