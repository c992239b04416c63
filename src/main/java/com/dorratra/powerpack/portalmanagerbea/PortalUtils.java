/*
 * Static helpers shared by the WLP portal tracers: access to the agent and its logger, localizer
 * and configuration, a logger that keeps working when no agent is present, and readers for a
 * desktop title and a request URL. Each ProtectedLogger method looks up the agent's feedback
 * channel at call time and forwards the call to it, or does nothing and returns false or null when
 * the agent is unavailable. getRequestUrl reads the context of a portlet window, then the request
 * in that context, then its URL. It passes that URL through check_url, which uses the class-wide
 * m_urls and m_url_matchers to fold numeric sub-paths onto URLs seen before.
 */
package com.dorratra.powerpack.portalmanagerbea;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.ext.util.KConstants;
import com.dorratra.powerpack.common.MetricNameUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This handles all of the utilities necessary for Portal tracers and name formatters.
 */
public class PortalUtils implements KConstants
{
    /**
     * Conventionally named feedback source for this module.
     */
    private static final Module kModule = new Module("WLP Manager");

    /**
     * Returns the module source for agent feedback channel.
     *
     * @return module source
     */
    public static Module getModule()
    {
        // The same Module instance is returned on every call, created once at class load;
        // getRequestUrlFromContext tags its error message with it.
        return kModule;
    }

    /**
     * Returns the agent.
     *
     * @return the agent
     *
     * @throws AgentNotAvailableException
     *          if the agent is not available for any reason.
     */
    public static IAgent getAgent() throws AgentNotAvailableException
    {
        // Delegates to AgentShim; every agent accessor below goes through this method and lets
        // AgentNotAvailableException propagate to its caller.
        return AgentShim.getAgent();
    }

    /**
     * Returns the agent feedback logger.
     *
     * @return the agent logger
     *
     * @throws AgentNotAvailableException
     *          if the agent is not available for any reason.
     */
    public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException
    {
        // Throws when no agent is present; ProtectedLogger catches exactly this case and falls
        // back to doing nothing.
        return getAgent().IAgent_getModuleFeedback();
    }

    /**
     * Returns the agent string localizer.
     *
     * @return agent string localizer
     *
     * @throws AgentNotAvailableException
     *          if the agent is not available for any reason.
     */
    public static IStringLocalizer getAgentStringLocalizer() throws AgentNotAvailableException
    {
        // Like getAgentLogger, this fails with AgentNotAvailableException rather than returning
        // null.
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Returns the agent configuration.
     *
     * @return the agent configuration
     *
     * @throws AgentNotAvailableException
     *          if the agent is not available for any reason.
     */
    public static IndexedProperties getAgentConfiguration ()
        throws AgentNotAvailableException
    {
        // Nothing is cached, so each call asks AgentShim for the agent again and may throw if it
        // has gone away.
        return getAgent().IAgent_getIndexedProperties ();
    }

    /**
     * Get the protected logger.
     *
     * @return protected logger
     *
     * @see com.dorratra.util.feedback.IModuleFeedbackChannel
     */
    public static IModuleFeedbackChannel getLogger()
    {
        // Returns the single ProtectedLogger, which never throws for a missing agent; use it
        // instead of getAgentLogger wherever logging must not fail.
        return sLogger;
    }

    //  Singleton logger allocation...
    private static class ProtectedLogger implements IModuleFeedbackChannel
    {
        /*********************************************
         ** IModuleFeedbackChannel Implementation...
         *********************************************/

        private synchronized IModuleFeedbackChannel getFeedbackChannel()
        {
            // The channel is fetched on every call rather than kept in a field, so output starts
            // flowing as soon as the agent becomes available. The method is synchronized on the
            // one logger instance: lookups are serialized, but each caller's forwarded call runs
            // after the lock is released.
            IModuleFeedbackChannel channel = null;

            try
            {
                channel = getAgentLogger();
            }
            catch (final AgentNotAvailableException bomb)
            {
                // agent not available; ignore
            }

            // A null result tells every caller below to skip its forwarding step.
            return channel;
        }

        /**
         * Determines if verbose mode is enabled for the agent.
         *
         * @return true If verbose mode is enabled.
         *         false otherwise.
         */
        public boolean isVerboseEnabled()
        {
            // Defaults to false, so while there is no agent, verbose output counts as off and
            // guarded code skips building it.
            boolean verbose = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                verbose = channel.isVerboseEnabled();
            }

            return verbose;
        }

        /**
         * Determines if debugging is enabled for the agent.
         *
         * @return true if debugging is enabled.
         *         false otherwise.
         */
        public boolean isDebugEnabled()
        {
            // Uses the same pattern as isVerboseEnabled: false whenever the channel is null.
            boolean debug = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                debug = channel.isDebugEnabled();
            }
            return debug;
        }

        /**
         * Determines if debugging is enabled for the agent.
         *
         * @return true if debugging is enabled.
         *         false otherwise.
         */
        public boolean isTraceEnabled()
        {
            boolean trace = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                trace = channel.isDebugEnabled();
            }
            return trace;
        }

        /**
         * Determines if the error logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for error enabled status.
         * @return true if error logging is enabled for the module and its
         *         related feedback channel. false otherwise.
         */
        public boolean isErrorEnabled(Module source)
        {
            // Asks about the given module; returns false with no channel, so a caller guarding on
            // this drops its error messages while the agent is absent.
            boolean error = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                error = channel.isErrorEnabled(source);
            }

            return error;
        }

        /**
         * Determines if the warning logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for warning enabled status.
         * @return true if warning logging is enabled for the module and its
         *         related feedback channel. false otherwise.
         */
        public boolean isWarningEnabled(Module source)
        {
            // Returns false when there is no agent, like the other checks.
            boolean warn = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                warn = channel.isWarningEnabled(source);
            }

            return warn;
        }

        /**
         * Determines if the info logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for info enabled status.
         * @return true if info logging is enabled for the module and its
         *         related feedback channel. false otherwise.
         */
        public boolean isInfoEnabled(Module source)
        {
            boolean info = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                info = channel.isInfoEnabled(source);
            }

            return info;
        }

        /**
         * Determines if the verbose logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for verbose enabled status.
         * @return true if verbose logging is enabled for the module and its
         *         related feedback channel. false otherwise.
         */
        public boolean isVerboseEnabled(Module source)
        {
            // Module-specific counterpart of the no-argument isVerboseEnabled, with the same false
            // default.
            boolean verbose = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                verbose = channel.isVerboseEnabled(source);
            }

            return verbose;
        }

        /**
         * Determines if the debug logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for debug enabled status.
         * @return {@code true} if debug logging is enabled for the module and
         *         its related feedback channel.
         *         {@code false} otherwise.
         */
        public boolean isDebugEnabled(Module source)
        {
            // Passes the module through unchanged; false when no channel is found.
            boolean debug = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                debug = channel.isDebugEnabled(source);
            }
            return debug;
        }

        /**
         * Determines if the trace logging is enabled for a module and its
         * related feedback channel.
         *
         * @param source module source to check for trace enabled status.
         * @return {@code true} if trace logging is enabled for the module and
         *         its related feedback channel.
         *         {@code false} otherwise.
         */
        public boolean isTraceEnabled(Module source)
        {
            // Forwards to the channel's module-specific trace check; false without an agent.
            boolean trace = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                trace = channel.isTraceEnabled(source);
            }
            return trace;
        }

        /**
         * Determines if the given logging level is enabled for a module
         * and its related feedback channel.
         *
         * @param tempLogLevel     log level to check for enabled status
         * @param source           module source to check for log level
         *                         enabled status.
         * @return {@code true} if the specified log level is enabled for the
         *         module and its related feedback channel.
         *         {@code false} otherwise.
         */
        public boolean isLogEnabled(SeverityLevel tempLogLevel, Module source)
        {
            // Level and module are passed through unchanged; every level yields false while there
            // is no channel.
            boolean log = false;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                log = channel.isLogEnabled(tempLogLevel, source);
            }

            return log;
        }

        /**
         * Logs error-level messages for the agent.
         *
         * @param msg the message to log.
         */
        public void error(String msg)
        {
            // Messages logged before the agent is available are dropped, not buffered for later.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.error(msg);
            }
        }

        /**
         * Logs error-level messages for the agent.
         *
         * @param msg  the message to log.
         * @param thrown the stack trace of the message.
         */
        public void error(String msg, Throwable thrown)
        {
            // The Throwable is passed on as is; with no channel, it is dropped together with the
            // message.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.error(msg, thrown);
            }
        }

        /**
         * Logs warning-level messages for the agent.
         *
         * @param msg the message to log.
         */
        public void warn(String msg)
        {
            // Carries no Module; the overloads further down that take a Module pass the caller's
            // module instead.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.warn(msg);
            }
        }

        /**
         * Logs warning-level messages for the agent.
         *
         * @param msg  the message to log.
         * @param thrown the stack trace of the message.
         */
        public void warn(String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.warn(msg, thrown);
            }
        }

        /**
         * Logs info-level messages for the agent.
         *
         * @param msg the message to log.
         */
        public void info(String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.info(msg);
            }
        }

        /**
         * Logs info-level messages for the agent.
         *
         * @param msg  the message to log.
         * @param thrown the stack trace of the message.
         */
        public void info(String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.info(msg, thrown);
            }
        }

        /**
         * Logs verbose-level messages for the agent.
         *
         * @param msg the message to log.
         */
        public void verbose(String msg)
        {
            // Like the other single-message forms, this sends no module; with no agent, nothing
            // happens.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.verbose(msg);
            }
        }

        /**
         * Logs verbose-level messages for the agent.
         *
         * @param msg  the message to log.
         * @param thrown the stack trace of the message.
         */
        public void verbose(String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.verbose(msg, thrown);
            }
        }

        /**
         * Logs debug-level messages for the agent.
         *
         * @param msg the message to log.
         */
        public void debug(String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.debug(msg);
            }
        }

        /**
         * Logs debug-level messages for the agent.
         *
         * @param msg  the message to log.
         * @param thrown the stack trace of the message.
         */
        public void debug(String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.debug(msg, thrown);
            }
        }

        /**
         * Logs messages of the given level for the agent.
         *
         * @param traceLevel level of the message.
         * @param msg        the message to log.
         */
        public void log(SeverityLevel traceLevel, String msg)
        {
            // Lets the caller choose the level at run time instead of by method name; the level
            // goes to the channel unchanged.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.log(traceLevel, msg);
            }
        }

        /**
         * Logs messages of the given level for the agent.
         *
         * @param traceLevel level of the message.
         * @param msg        the message to log.
         * @param thrown        the stack trace of the message.
         */
        public void log(SeverityLevel traceLevel, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.log(traceLevel, msg, thrown);
            }
        }

        /**
         * Logs error-level stack trace for the agent.
         *
         * @param thrown the stack trace to log.
         */
        public void error(Throwable thrown)
        {
            // Logs only the Throwable, with no message text.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.error(thrown);
            }
        }

        /**
         * Logs verbose-level stack trace for the agent.
         *
         * @param thrown the stack trace to log.
         */
        public void verbose(Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.verbose(thrown);
            }
        }

        /**
         * Logs debug-level stack trace for the agent.
         *
         * @param thrown the stack trace to log.
         */
        public void debug(Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.debug(thrown);
            }
        }

        /**
         * Logs error-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void error(Module source, String msg)
        {
            // Module-tagged form; getRequestUrlFromContext below calls it with getModule().
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.error(source, msg);
            }
        }

        /**
         * Logs error-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void error(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.error(source, msg, thrown);
            }
        }

        /**
         * Logs warning-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void warn(Module source, String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.warn(source, msg);
            }
        }

        /**
         * Logs warning-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void warn(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.warn(source, msg, thrown);
            }
        }

        /**
         * Logs info-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void info(Module source, String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.info(source, msg);
            }
        }

        /**
         * Logs info-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void info(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.info(source, msg, thrown);
            }
        }

        /**
         * Logs verbose-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void verbose(Module source, String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.verbose(source, msg);
            }
        }

        /**
         * Logs verbose-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void verbose(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.verbose(source, msg, thrown);
            }
        }

        /**
         * Logs debug-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void debug(Module source, String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.debug(source, msg);
            }
        }

        /**
         * Logs debug-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void debug(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.debug(source, msg, thrown);
            }
        }

        /**
         * Logs trace-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         */
        public void trace(Module source, String msg)
        {
            // Module-tagged trace; whether it is written depends on the channel's level for that
            // module.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.trace(source, msg);
            }
        }

        /**
         * Logs trace-level messages into a module.
         *
         * @param source module where the message should be put.
         * @param msg    the message to log.
         * @param thrown    the stack trace of the message.
         */
        public void trace(Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.trace(source, msg, thrown);
            }
        }

        /**
         * Logs messages of the given severity into a module.
         *
         * @param severity severity of the feedback message.
         * @param source   module where the message should be put.
         * @param msg      the message to log.
         */
        public void log(SeverityLevel severity, Module source, String msg)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.log(severity, source, msg);
            }
        }

        /**
         * Logs messages of the given severity into a module.
         *
         * @param severity severity of the feedback message.
         * @param source   module where the message should be put.
         * @param msg      the message to log.
         * @param thrown   the stack trace of the message.
         */
        public void log(SeverityLevel severity, Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.log(severity, source, msg, thrown);
            }
        }

        /**
         * Logs messages of the given severity into a module immediately.
         *
         * @param severity severity of the log message.
         * @param source   source module of the log message.
         * @param msg      log text.
         */
        public void logImmediate(SeverityLevel severity, Module source, String msg)
        {
            // Forwards to the channel's logImmediate; any immediacy comes from that channel, and
            // with no agent the message is still dropped.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.logImmediate(severity, source, msg);
            }
        }

        /**
         * Logs messages of the given severity into a module immediately.
         *
         * @param severity severity of the feedback message.
         * @param source   module where the message should be put.
         * @param msg      the message to log.
         * @param thrown   the stack trace of the message.
         */
        public void logImmediate(SeverityLevel severity, Module source, String msg, Throwable thrown)
        {
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.logImmediate(severity, source, msg, thrown);
            }
        }

        /**
         * Sets logging level for the agent.
         *
         * @param level feedback level to set the agent feedback to.
         * @param source module whose level is set.
         */
        public void setLevel(final SeverityLevel level, Module source)
        {
            // Changing the level without an agent silently does nothing; the requested level is
            // not remembered for when the agent appears.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.setLevel(level, source);
            }
        }

        /**
         * Retrieves feedback level for the agent.
         *
         * @param source module for which we query.
         * @return agent feedback level.
         */
        public SeverityLevel getLevel(Module source)
        {
            // Returns null, not a default level, when no channel exists, so callers must handle
            // null.
            SeverityLevel level = null;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                level = channel.getLevel(source);
            }
            return level;
        }

        /**
         * Returns the effective agent level for the specified module.
         *
         * @param source module for which we query.
         * @return effective severity level for the specified module.
         */
        public SeverityLevel getEffectiveLevel(Module source)
        {
            // Also null without an agent; the channel decides how the effective level differs from
            // the one getLevel reports.
            SeverityLevel level = null;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                level = channel.getEffectiveLevel(source);
            }
            return level;
        }

        /**
         * Retrieves application instance name associated with the agent.
         *
         * @return application instance name.
         */
        public String getApplicationName()
        {
            // Returns null while no agent is available.
            String appName = null;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                appName = channel.getApplicationName();
            }
            return appName;
        }

        /**
         * Retrieves the name of the destination module.
         *
         * @return logger destination module name.
         */
        public String getModuleName()
        {
            // Returns null while no agent is available, like getApplicationName.
            String name = null;
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                name = channel.getModuleName();
            }
            return name;
        }

         /**
         * @param msg the message to log to the default channel.
         */
        public void trace(String msg)
        {
            // Plain-text trace form, forwarding to the channel's trace(String) without a module.
            final IModuleFeedbackChannel channel = getFeedbackChannel();
            if (null != channel)
            {
                channel.trace(msg);
            }
        }   
    } // end ProtectedLogger class (singleton logger)

    // Instantiate singleton protected logger instance...
    private static ProtectedLogger sLogger = new ProtectedLogger();

	/******************************************
	 **** BEGIN code for desktop tracers...	****
	 ******************************************/

	public static String getDesktopTitle(final Object portletWindow,
	        final InvocationData invocationData, final String tracerName)
	{
	    // ControlUtils.getDesktop finds the desktop control for the window; if it returns null,
	    // the next call turns that into "Unknown Title".
	    final Object desktopControl = ControlUtils.getDesktop(portletWindow, invocationData);
	    final String result = getTitleOfDesktopControl(desktopControl, invocationData, tracerName);
	
	    return result;
	}
	
	private static final String kstUnknownTitle = "Unknown Title";
	
	public static String getTitleOfDesktopControl(final Object desktopControl,
	        final InvocationData invocationData, final String tracerName)
	{
	    // The fallback is returned directly, without sanitizing, unlike a title that was read.
	    if (desktopControl == null)
	    {
	        return kstUnknownTitle;
	    }
	
	    // The title is read as result 7 of the desktop control, with "Unknown Title" used when the
	    // read fails; the value, fallback included, then goes through sanitizeMetricName.
	    String result = WLPAbstractTracer.getSimpleResult(desktopControl, 7, kstUnknownTitle, invocationData, tracerName);
	
	    result = MetricNameUtil.sanitizeMetricName(result);
	    return result;
	}
	
	protected static final String kstUnknownUrl = "Unknown URL";
	
	/**
	 * Class-wide URL table for check_url: every key in m_urls has its pattern in m_url_matchers,
	 * and both change only inside check_url under the PortalUtils class lock. They are independent
	 * of PortalNameFormatter's fields with the same names.
	 */
	protected static Set m_urls = new HashSet();
	protected static Map m_url_matchers = new HashMap();

	public static String getRequestUrl(final Object portletWindow,
	        final InvocationData invocationData, final String tracerName)
	{
	
	    // A null window returns at once, without logging and without touching the URL table.
	    if (portletWindow == null)
	    {
	        return kstUnknownUrl;
	    }
	
	    // The context is result 4 of the portlet window, the same lookup as
	    // PortalNameFormatter.getContext.
	    Object context = WLPAbstractTracer.getObjectResult(portletWindow, invocationData, 4);
	
	    if (context == null)
	    {
	        // Logged without a module, unlike the null-request error in getRequestUrlFromContext.
	        getLogger().error(
	                "Error: " +
	                tracerName +
	                ": context is null");
	        return kstUnknownUrl;
	    }
	
	    // Every value returned here, including the fallback for a null request, passes through
	    // check_url and so may become a stored entry.
	    final String result = getRequestUrlFromContext(context, invocationData, tracerName);
	
	    // Example: once "/portal/desktop" has been stored, a later "/portal/desktop/17" returns
	    // "/portal/desktop", so both requests report under one URL.
	    return check_url(result);
	}

	// Maps a URL that is a known URL followed by a numeric path segment
	// onto that known URL; otherwise remembers the new URL.
	public static synchronized String check_url(final String new_url)
	{
	    // Fast path for a URL already stored; no regex runs.
	    if (m_urls.contains(new_url))
	    {
	        return new_url;
	    }
	    // Otherwise each stored URL's pattern is tried in HashSet order, which is unspecified, so
	    // the cost grows with the number of distinct URLs seen.
	    Iterator iter = m_urls.iterator();
	    while (iter.hasNext())
	    {
	        String url = (String)iter.next();
	        Pattern pat = (Pattern)m_url_matchers.get(url);
	        Matcher matcher = pat.matcher(new_url);
	        if (matcher.matches())
	        {
	            return url;
	        }
	    }
	    // Only a URL that matches no stored pattern is added. If "/a" is stored, "/a/5" is never
	    // added; if "/a/5" arrives first, it is stored, and a later "/a" becomes a separate entry
	    // that does not absorb it.
	    if (m_urls.add(new_url))
	    {
	        // Quoting makes the stored URL literal; only the appended "/[0-9]+" acts as regex,
	        // meaning one slash followed by one or more digits.
	        Pattern pat = Pattern.compile(Pattern.quote(new_url) + "/[0-9]+");
	        m_url_matchers.put(new_url, pat);
	    }
	    return new_url;
	}
	
	public static final String getRequestUrlFromContext(final Object context,
	        final InvocationData invocationData, final String tracerName)
	{
	    // The request is result 5 of the context; a missing request is logged under kModule and
	    // answered with "Unknown URL".
	    Object request = WLPAbstractTracer.getObjectResult(context, invocationData, 5);
	    
	    if (request == null)
	    {
	        getLogger().error(
	                        getModule(),
	                        "Error: " +
	                        tracerName +
	                        " request in UIContext was null.");
	        return kstUnknownUrl;
	    }
	    // The URL text is result 3 of the request, with "Unknown URL" as the fallback;
	    // sanitizeMetricName runs on the value either way.
	    String result = WLPAbstractTracer.getSimpleResult(request, 3, kstUnknownUrl, invocationData, tracerName);
	    
	    result = MetricNameUtil.sanitizeMetricName(result);
	    return result;
	}

	// -------------------------------------------------------------------------

	/******************************************
	 **** END code for desktop tracers...  ****
	 ******************************************/

	protected static Boolean g_bSP3MethodPresent = null;
}
