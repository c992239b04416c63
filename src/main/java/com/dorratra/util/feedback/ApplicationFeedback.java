/*
 * Filters and prints log lines for one application. Every public logging overload passes its
 * level, module, message and optional Throwable to logImmediate, which asks isLogEnabled and then
 * prints to one PrintStream. The filtering level comes from getEffectiveLevel: it looks up the
 * module's own entry in fLevels and falls back to fDefaultLevel. Overloads without a Module use
 * fModule. Subclasses override the filtering, printing and level methods to send everything
 * elsewhere.
 */
package com.dorratra.util.feedback;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback channel of a command-line application. Each message is written as one line,
 * "[LEVEL] [module] message", followed by the stack trace of any Throwable. Levels are kept per
 * module name; a module without a level of its own uses the default level.
 */
public class ApplicationFeedback implements IModuleFeedbackChannel
{
	private final String fApplicationName;
	/**
	 * The module that is printed, and the one used by every overload that takes no Module.
	 */
	private final Module fModule;
	private final PrintStream fStream;
	/**
	 * Keyed by Module.getName(), so two Module objects with the same name share one level. This
	 * map's monitor also guards fDefaultLevel.
	 */
	private final Map<String, SeverityLevel> fLevels = new HashMap<String, SeverityLevel>();
	/**
	 * Not final because setLevel(level, null) replaces it.
	 */
	private SeverityLevel fDefaultLevel;

	/**
	 * Writes to System.err at INFO, or at DEBUG when debug is true.
	 */
	public ApplicationFeedback(String applicationName, boolean debug)
	{
		// The debug flag only picks the default level; no module has a level of its own at first.
		this(applicationName, new Module(applicationName), debug ? SeverityLevel.DEBUG : SeverityLevel.INFO, System.err);
	}

	/**
	 * fStream is read only by logImmediate and fDefaultLevel only by getLevel. A subclass that
	 * overrides both may pass null for them, as SimpleModuleFeedbackChannel does.
	 */
	protected ApplicationFeedback(String applicationName, Module module, SeverityLevel defaultLevel, PrintStream stream)
	{
		fApplicationName = applicationName;
		fModule = module;
		fDefaultLevel = defaultLevel;
		fStream = stream;
	}

	public boolean isLogEnabled(SeverityLevel level, Module module)
	{
		SeverityLevel effective = getEffectiveLevel(module);
		// OFF silences a module whatever level is asked for. Otherwise a level passes when it
		// compares at or below the effective level.
		return effective != SeverityLevel.OFF && level.compareTo(effective) <= 0;
	}

	public void logImmediate(SeverityLevel level, Module module, String message, Throwable thrown)
	{
		if (!isLogEnabled(level, module))
			return;
		// Locks on the stream so that the line and stack trace of one call do not interleave with
		// another call writing to the same stream.
		synchronized (fStream)
		{
			// A null module is filtered at the default level but printed as the channel's own
			// module.
			fStream.println("[" + level + "] [" + (module == null ? fModule : module) + "] " + message); // $NON-NLS-1$
			if (thrown != null)
				thrown.printStackTrace(fStream);
			// Flushing every message is what makes logImmediate keep its contract: the output is
			// written before the call returns.
			fStream.flush();
		}
	}

	public void setLevel(SeverityLevel level, Module module)
	{
		// Per-module levels and the default share this lock, so a thread reading either sees
		// changes made under the same lock.
		synchronized (fLevels)
		{
			if (module == null)
				fDefaultLevel = level;
			else
				fLevels.put(module.getName(), level);
		}
	}

	public SeverityLevel getLevel(Module module)
	{
		synchronized (fLevels)
		{
			// Answers only the module's own level, or null if it has none. The filtering level
			// comes from getEffectiveLevel.
			return module == null ? fDefaultLevel : fLevels.get(module.getName());
		}
	}

	public SeverityLevel getEffectiveLevel(Module module)
	{
		SeverityLevel level = getLevel(module);
		// Example: with default INFO and module "parser" set to DEBUG, parser gets DEBUG and every
		// other module gets INFO. The two reads take the lock separately, so a concurrent setLevel
		// can fall between them.
		return level == null ? getLevel(null) : level;
	}

	public String getApplicationName()
	{
		return fApplicationName;
	}

	public String getModuleName()
	{
		return fModule.getName();
	}

	/**
	 * The checks that take no argument test the channel's own module.
	 */
	public boolean isVerboseEnabled()
	{
		return isVerboseEnabled(fModule);
	}

	public boolean isDebugEnabled()
	{
		return isDebugEnabled(fModule);
	}

	public boolean isTraceEnabled()
	{
		return isTraceEnabled(fModule);
	}

	public boolean isErrorEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.ERROR, module);
	}

	public boolean isWarningEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.WARN, module);
	}

	public boolean isInfoEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.INFO, module);
	}

	public boolean isVerboseEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.VERBOSE, module);
	}

	public boolean isDebugEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.DEBUG, module);
	}

	public boolean isTraceEnabled(Module module)
	{
		return isLogEnabled(SeverityLevel.TRACE, module);
	}

	/**
	 * The overloads without a Module all log under fModule.
	 */
	public void error(String message)
	{
		logImmediate(SeverityLevel.ERROR, fModule, message, null);
	}

	public void error(String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.ERROR, fModule, message, thrown);
	}

	public void warn(String message)
	{
		logImmediate(SeverityLevel.WARN, fModule, message, null);
	}

	public void warn(String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.WARN, fModule, message, thrown);
	}

	public void info(String message)
	{
		logImmediate(SeverityLevel.INFO, fModule, message, null);
	}

	public void info(String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.INFO, fModule, message, thrown);
	}

	public void verbose(String message)
	{
		logImmediate(SeverityLevel.VERBOSE, fModule, message, null);
	}

	public void verbose(String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.VERBOSE, fModule, message, thrown);
	}

	public void debug(String message)
	{
		logImmediate(SeverityLevel.DEBUG, fModule, message, null);
	}

	public void debug(String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.DEBUG, fModule, message, thrown);
	}

	public void trace(String message)
	{
		logImmediate(SeverityLevel.TRACE, fModule, message, null);
	}

	public void log(SeverityLevel level, String message)
	{
		logImmediate(level, fModule, message, null);
	}

	public void log(SeverityLevel level, String message, Throwable thrown)
	{
		logImmediate(level, fModule, message, thrown);
	}

	public void error(Throwable thrown)
	{
		// The message is the Throwable's toString. When thrown is null the message is "null" and
		// no stack trace is printed.
		logImmediate(SeverityLevel.ERROR, fModule, String.valueOf(thrown), thrown);
	}

	public void verbose(Throwable thrown)
	{
		logImmediate(SeverityLevel.VERBOSE, fModule, String.valueOf(thrown), thrown);
	}

	public void debug(Throwable thrown)
	{
		logImmediate(SeverityLevel.DEBUG, fModule, String.valueOf(thrown), thrown);
	}

	public void error(Module module, String message)
	{
		logImmediate(SeverityLevel.ERROR, module, message, null);
	}

	public void error(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.ERROR, module, message, thrown);
	}

	public void warn(Module module, String message)
	{
		logImmediate(SeverityLevel.WARN, module, message, null);
	}

	public void warn(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.WARN, module, message, thrown);
	}

	public void info(Module module, String message)
	{
		logImmediate(SeverityLevel.INFO, module, message, null);
	}

	public void info(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.INFO, module, message, thrown);
	}

	public void verbose(Module module, String message)
	{
		logImmediate(SeverityLevel.VERBOSE, module, message, null);
	}

	public void verbose(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.VERBOSE, module, message, thrown);
	}

	public void debug(Module module, String message)
	{
		logImmediate(SeverityLevel.DEBUG, module, message, null);
	}

	public void debug(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.DEBUG, module, message, thrown);
	}

	public void trace(Module module, String message)
	{
		logImmediate(SeverityLevel.TRACE, module, message, null);
	}

	public void trace(Module module, String message, Throwable thrown)
	{
		logImmediate(SeverityLevel.TRACE, module, message, thrown);
	}

	public void log(SeverityLevel level, Module module, String message)
	{
		logImmediate(level, module, message, null);
	}

	public void log(SeverityLevel level, Module module, String message, Throwable thrown)
	{
		logImmediate(level, module, message, thrown);
	}

	/**
	 * The three-argument form, which passes no Throwable.
	 */
	public void logImmediate(SeverityLevel level, Module module, String message)
	{
		logImmediate(level, module, message, null);
	}
}
