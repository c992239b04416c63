/*
 * Declares the logging surface that ApplicationFeedback and its subclasses implement: per-level
 * checks and writers, the generic log and logImmediate forms, and level management. In
 * ApplicationFeedback every writer reduces to logImmediate with a level, a module, a message and
 * an optional Throwable. Callers can test the matching is…Enabled method first, so that they build
 * a costly message only when it will be written.
 */
package com.dorratra.util.feedback;

/**
 * A log channel of an application, whose messages are grouped by Module and filtered by
 * SeverityLevel. Calls that pass no Module use the channel's own module.
 */
public interface IModuleFeedbackChannel
{
	/**
	 * These three test the channel's own module, the one getModuleName names.
	 */
	public boolean isVerboseEnabled();
	public boolean isDebugEnabled();
	public boolean isTraceEnabled();

	public boolean isErrorEnabled(Module module);
	public boolean isWarningEnabled(Module module);
	public boolean isInfoEnabled(Module module);
	public boolean isVerboseEnabled(Module module);
	public boolean isDebugEnabled(Module module);
	public boolean isTraceEnabled(Module module);
	/**
	 * The general check that each per-level check reduces to in ApplicationFeedback.
	 */
	public boolean isLogEnabled(SeverityLevel level, Module module);

	public void error(String message);
	public void error(String message, Throwable thrown);
	public void warn(String message);
	public void warn(String message, Throwable thrown);
	public void info(String message);
	public void info(String message, Throwable thrown);
	public void verbose(String message);
	public void verbose(String message, Throwable thrown);
	public void debug(String message);
	public void debug(String message, Throwable thrown);
	public void trace(String message);
	public void log(SeverityLevel level, String message);
	public void log(SeverityLevel level, String message, Throwable thrown);

	/**
	 * Each of these logs the Throwable with its string form as the message.
	 */
	public void error(Throwable thrown);
	public void verbose(Throwable thrown);
	public void debug(Throwable thrown);

	public void error(Module module, String message);
	public void error(Module module, String message, Throwable thrown);
	public void warn(Module module, String message);
	public void warn(Module module, String message, Throwable thrown);
	public void info(Module module, String message);
	public void info(Module module, String message, Throwable thrown);
	public void verbose(Module module, String message);
	public void verbose(Module module, String message, Throwable thrown);
	public void debug(Module module, String message);
	public void debug(Module module, String message, Throwable thrown);
	public void trace(Module module, String message);
	public void trace(Module module, String message, Throwable thrown);
	public void log(SeverityLevel level, Module module, String message);
	public void log(SeverityLevel level, Module module, String message, Throwable thrown);

	/**
	 * Like log, but the message is written out before the call returns.
	 */
	public void logImmediate(SeverityLevel level, Module module, String message);
	public void logImmediate(SeverityLevel level, Module module, String message, Throwable thrown);

	/**
	 * In ApplicationFeedback, a null module sets, or for getLevel reads, the default level.
	 */
	public void setLevel(SeverityLevel level, Module module);
	public SeverityLevel getLevel(Module module);
	/**
	 * The module's own level, or the default level when the module has none.
	 */
	public SeverityLevel getEffectiveLevel(Module module);
	public String getApplicationName();
	public String getModuleName();
}
