/*
 * Checks level filtering in ApplicationFeedback. The default level INFO drops debug, a module set
 * to OFF drops even errors, and an unlisted module uses the default. Modules compare by name,
 * since a new Module("quiet") is also off. Lines print as "[LEVEL] [module] message".
 */
package com.dorratra.util.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FeedbackTest
{
	@Test
	public void levelsFilterPerModule() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ApplicationFeedback feedback = new ApplicationFeedback("app", new Module("app"), SeverityLevel.INFO, new PrintStream(bytes, true, "UTF-8"));
		Module quiet = new Module("quiet");
		feedback.setLevel(SeverityLevel.OFF, quiet);

		feedback.debug("hidden");
		feedback.info("shown");
		feedback.error(quiet, "dropped");
		assertFalse(feedback.isDebugEnabled());
		assertFalse(feedback.isErrorEnabled(new Module("quiet")));
		assertTrue(feedback.isErrorEnabled(new Module("other")));

		// A SimpleModuleFeedbackChannel writes through the parent feedback under its own module
		// name.
		SimpleModuleFeedbackChannel inheritance = new SimpleModuleFeedbackChannel(feedback, "inheritance");
		inheritance.warn("through");
		// Carriage returns are stripped so the expected text holds where the line separator is
		// CRLF.
		assertEquals("[INFO] [app] shown\n[WARN] [inheritance] through\n", bytes.toString("UTF-8").replace("\r", ""));
	}
}
