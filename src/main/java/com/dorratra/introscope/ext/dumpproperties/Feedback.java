/*
 * Prefixes every message with the dump's name in brackets before handing it to the wrapped
 * channel; for example, the name "env" and the message "start" log "[env] start".
 */
package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Logs the lines of one dump, each marked with what is dumped.
 */
public class Feedback {
	private final IModuleFeedbackChannel fLog;
	private final String fName;

	public Feedback(IModuleFeedbackChannel log, String name) {
		fLog = log;
		fName = name;
	}

	public void info(String message) {
		fLog.info("[" + fName + "] " + message); // $NON-NLS-1$
	}

	public void error(String message, Throwable thrown) {
		fLog.error("[" + fName + "] " + message, thrown); // $NON-NLS-1$
	}
}
