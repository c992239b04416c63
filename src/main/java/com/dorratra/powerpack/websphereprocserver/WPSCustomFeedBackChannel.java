/*
 * Adapts the agent's module feedback channel for the WESB probe, tagging messages that carry no
 * module with its own module, WebSphereProcessServer_WESB. One instance is shared, built from the
 * first agent passed to getWPSCustomFeedBackChannel. Each call looks the agent channel up again
 * and does nothing, or returns false or null, when there is none. The warn, info and debug
 * families are also gated by three public flags that start false and are copied from the agent's
 * levels only by refreshLogLevels, while error, verbose, trace, log and logImmediate are forwarded
 * whenever a channel exists.
 */
package com.dorratra.powerpack.websphereprocserver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class WPSCustomFeedBackChannel implements IModuleFeedbackChannel { 
    
    /**
     * Module used by every overload without a module argument, and by refreshLogLevels and the
     * no-argument is...Enabled checks.
     */
    private static final Module kModule = new Module("WebSphereProcessServer_WESB");
    
    private IAgent mAgent;
    
    /**
     * These three flags are snapshots: they change only through refreshLogLevels or direct
     * assignment, so a level changed on the agent side is not seen until that method runs again.
     */
    public boolean debugLogging = false; // can log.debug( ) be called
    
    public boolean infoLogging = false; // can log.info( ) be called

    public boolean warnLogging = false; // can log.warn( ) be called
    
    /**
     * Holds the single shared instance; set once under the class lock in the getter below.
     */
    private static WPSCustomFeedBackChannel extentionLogger;
    
    /**
     * The first call decides the agent; any later argument, even a different agent, is ignored.
     */
    public synchronized static WPSCustomFeedBackChannel getWPSCustomFeedBackChannel(IAgent _agent){  
            
        if (extentionLogger == null){
            extentionLogger = new WPSCustomFeedBackChannel(_agent);
        }  
        
        return extentionLogger;
    }
        
    private WPSCustomFeedBackChannel(IAgent _agent){  
            
        mAgent = _agent;
        
    }

    /**
     * @return IModuleFeedbackChannel
     */
    private IModuleFeedbackChannel getAgentLogger(){
        // Looked up on every call rather than cached, so the channel the agent returns at call
        // time is used.
        return mAgent.IAgent_getModuleFeedback();
    }
    
    /**
     * @return Module
     */
    public static Module getModule(){
        return kModule;
    }

    /**
     * @return IModuleFeedbackChannel
     */
    private IModuleFeedbackChannel getFeedbackChannel(){
        // Holds no state of its own; each call delegates to getAgentLogger.
        IModuleFeedbackChannel channel = null;
        channel = getAgentLogger();
        return channel;
    }

    /**
     * @return boolean
     */
    public boolean isVerboseEnabled(){
        // Checks the own module; returns false rather than failing when the agent has no channel.
        boolean verbose = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            verbose = channel.isVerboseEnabled(getModule()); 
        }
        return verbose;
    } 
    
    /**
     * @return boolean - is logger.isDebugEnabled?
     */
    public boolean isDebugEnabled(){
        boolean debug = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            debug = channel.isDebugEnabled(getModule()); 
        }
        return debug;
    }
    
    /**
     * @return boolean
     */
    public boolean isTraceEnabled(){
        boolean trace = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            trace = channel.isTraceEnabled(getModule()); 
        }
        return trace;
    }
    
    /**
     * The module-taking checks ask about the given module, not kModule, and are never gated by the
     * flags.
     */
    public boolean isErrorEnabled(Module module){
        boolean error = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            error = channel.isErrorEnabled(module); 
        }
        return error;
        
    }
    
    public boolean isWarningEnabled(Module module){
        boolean warn = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            warn = channel.isWarningEnabled(module); 
        }
        return warn;
    }
    
    public boolean isInfoEnabled(Module module){
        boolean info = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            info = channel.isInfoEnabled(module); 
        }
        return info;
    }
    
    public boolean isVerboseEnabled(Module module){
        boolean verbose = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            verbose = channel.isVerboseEnabled(module); 
        }
        return verbose;
    }
    
    public boolean isDebugEnabled(Module module){
        boolean debug = false;
        
        IModuleFeedbackChannel channel = getFeedbackChannel();
        
        if(channel != null){
            debug = channel.isDebugEnabled(module); 
        }
        
        return debug;
    }
    
    public boolean isTraceEnabled(Module module){
        boolean trace = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            trace = channel.isTraceEnabled(module); 
        }
        return trace;
    }
    
    /**
     * Forwards both severity and module unchanged; false when no channel exists.
     */
    public boolean isLogEnabled(SeverityLevel severityLevel, Module module){
        boolean log = false;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            log = channel.isLogEnabled(severityLevel, module); 
        }
        return log;
    }
    
    /**
     * error is never gated by a flag, so it is forwarded even before refreshLogLevels has run.
     */
    public void error(String string){
       IModuleFeedbackChannel channel = getFeedbackChannel();
       if(channel != null){
           channel.error(getModule(), string); 
       } 
    }
    
    public void error(String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.error(getModule(), string, throwable); 
        } 
    }
    
    /**
     * Dropped silently while warnLogging is false, even if the agent channel would accept
     * warnings; for example, right after construction every warn call is discarded.
     */
    public void warn(String string){
        if (warnLogging) {
           IModuleFeedbackChannel channel = getFeedbackChannel();
           if(channel != null){
               channel.warn(getModule(), string); 
           }
        } 
    }
    
    public void warn(String string, Throwable throwable){
        if (warnLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.warn(getModule(), string, throwable); 
            }
        } 
    }

    /**
     * Same gate as warn but on infoLogging.
     */
    public void info(String string){
        if (infoLogging) {        
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.info(getModule(), string); 
            }
        }
    }
    
    public void info(String string, Throwable throwable){
        if (infoLogging) {        
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.info(getModule(), string, throwable); 
            }
        }
    }
    
    /**
     * verbose has no flag, so it reaches the agent channel whenever one exists.
     */
    public void verbose(String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.verbose(getModule(), string); 
        }
    }
    
    public void verbose(String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.verbose(getModule(), string, throwable); 
        }
    }
    
    /**
     * Gated by debugLogging, which refreshLogLevels sets from the agent's debug check for kModule.
     */
    public void debug(String string){
        if (debugLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.debug(getModule(), string); 
            }
        }
    }

    public void debug(String string, Throwable throwable){
        if (debugLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.debug(getModule(), string, throwable); 
            }
        }
    }
    
    /**
     * log ignores the three flags, so a message sent this way is forwarded whatever severity it
     * carries.
     */
    public void log(SeverityLevel severityLevel, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.log(severityLevel, getModule(), string);
        }
    }
    
    public void log(SeverityLevel severityLevel, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.log(severityLevel, getModule(), string, throwable);
        }
    }
 
    /**
     * The message text comes from throwable.getMessage(), which may be null; a null throwable
     * throws NullPointerException here.
     */
    public void error(Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.error(getModule(), throwable.getMessage(), throwable); 
        }
    }
    
    public void verbose(Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.verbose(getModule(), throwable.getMessage(), throwable);
        }
    }
    
    /**
     * Still gated by debugLogging, like the string forms of debug.
     */
    public void debug(Throwable throwable){
        if (debugLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.debug(getModule(), throwable.getMessage(), throwable);
            }
        }
    }
    
    /**
     * From here on the caller's module is passed through instead of kModule.
     */
    public void error(Module module, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.error(module, string);
        }
    }
    
    public void error(Module module, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.error(module, string, throwable); 
        }
    }  
    
    /**
     * The gate is warnLogging, which reflects kModule's level, not the level of the module passed
     * in; so a message for a module whose warnings are enabled is still dropped while the flag is
     * false.
     */
    public void warn(Module module, String string){
        if (warnLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.warn(module, string);
            }
        }
    }
    
    public void warn(Module module, String string, Throwable throwable){
        if (warnLogging) {            
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.warn(module, string, throwable); 
            }
        }
    }
    
    /**
     * Same flag-based gate as the module warn overloads, on infoLogging.
     */
    public void info(Module module, String string){
        if (infoLogging) {          
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.info(module, string);
            }
        }
    }
    
    public void info(Module module, String string, Throwable throwable){
        if (infoLogging) { 
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.info(module, string, throwable);
            }
        }
    }
    
    public void verbose(Module module, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.verbose(module, string);
        }
    }
    
    public void verbose(Module module, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.verbose(module, string, throwable);
        }
    }
    
    /**
     * Gated by debugLogging, taken from kModule, whatever module is given.
     */
    public void debug(Module module, String string){
        if (debugLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.debug(module, string);
            }
        }
    }
    
    public void debug(Module module, String string, Throwable throwable){
        if (debugLogging) {
            IModuleFeedbackChannel channel = getFeedbackChannel();
            if(channel != null){
                channel.debug(module, string, throwable);
            }
        }
    }
    
    /**
     * trace, like verbose, has no flag and is forwarded whenever a channel exists.
     */
    public void trace(String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.trace(getModule(), string);
        }
    }
    
    public void trace(String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.trace(getModule(), string, throwable);
        }
    }
    
    public void trace(Module module, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.trace(module, string);
        }
    }
    
    public void trace(Module module, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.trace(module, string, throwable);
        }
    }
    
    public void log(SeverityLevel severityLevel, Module module, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.log(severityLevel, module, string);
        }
    }
    
    public void log(SeverityLevel severityLevel, Module module, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.log(severityLevel, module, string, throwable);
        }
    }
    
    /**
     * Forwarded unchanged and never gated; any difference from log lies in the agent channel.
     */
    public void logImmediate(SeverityLevel severityLevel, Module module, String string){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.logImmediate(severityLevel, module, string);
        }
    }
    
    public void logImmediate(SeverityLevel severityLevel, Module module, String string, Throwable throwable){
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.logImmediate(severityLevel, module, string, throwable);
        }
    }
    
    
    /**
     * Changes the level on the agent channel only; the three flags keep their old values until
     * refreshLogLevels is called, so for kModule call it after this.
     */
    public void setLevel(SeverityLevel level, Module module) {
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            channel.setLevel(level, module); 
        }   
    }
    
    /**
     * Null here means no agent channel was found, though the channel itself may also return null.
     */
    public SeverityLevel getLevel(Module module) {
        SeverityLevel level = null;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            level = channel.getLevel(module);
        }
        return level;
    }
    
    /**
     * Same null-when-absent rule as getLevel.
     */
    public SeverityLevel getEffectiveLevel(Module module) {
        SeverityLevel level = null;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            level = channel.getEffectiveLevel(module);
        }
        return level;
    }

    /**
     * Both name getters return null when the agent has no channel.
     */
    public String getApplicationName() {
        String appName = null;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            appName = channel.getApplicationName();  
        }
        return appName;
    }

    public String getModuleName() {
        String name = null;
        IModuleFeedbackChannel channel = getFeedbackChannel();
        if(channel != null){
            name = channel.getModuleName(); 
        }
        return name;
    }
    
    /**
     * Copies the current debug, info and warning checks for kModule into the flags; with no agent
     * channel all three become false. Call it once after getting the instance, or warn, info and
     * debug output stays off.
     */
    public void refreshLogLevels(){
        debugLogging = isDebugEnabled(getModule());
        infoLogging = isInfoEnabled(getModule());
        warnLogging = isWarningEnabled(getModule());           
   }
    
    public void handleError(String localizedKey, Throwable throwable){
    	// The localized message is always logged at error level, which has no flag gate.
    	error(mAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
        // The throwable is logged only when both the live debug check for kModule passes and the
        // debugLogging snapshot is true; for example, with debug enabled on the agent but
        // refreshLogLevels never called, only the error line appears.
        if (isDebugEnabled()) {
            debug(mAgent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), throwable);
        }
    }
}
