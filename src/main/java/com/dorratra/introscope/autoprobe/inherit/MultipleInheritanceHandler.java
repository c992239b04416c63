/*
 * Finds loaded classes that implement an interface or extend a superclass named by an inherited
 * class matcher but are not yet covered by that matcher, and adds them to the autoprobe settings.
 * The constructor reads the hierarchy-support properties and, when support is enabled and class
 * redefinition is supported, registers a heartbeat behavior that calls checkInterfaces on each
 * run. Each run builds fresh ClassRepository and ClassMatcherRepository objects from the current
 * settings, tests every non-interface, non-array loaded class through checkForInterface, adds
 * exact matchers for misses, optionally logs a directive, and then regenerates and installs the
 * settings.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;

import java.lang.instrument.Instrumentation;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipleInheritanceHandler {

    private static final String kDynamicInstrumentBehaviorName = "Introscope Multiple Inheritance Behavior"; //$NON-NLS-1$
    /**
     * Five minutes in milliseconds, 5*60*1000 = 300000, used unless a positive polling interval is
     * configured.
     */
    private static final long kDefaultUpdateInterval = 5 * 60 * 1000;
    /**
     * Run interval in milliseconds; despite the constant-style name, the constructor overwrites it
     * when the polling property is positive.
     */
    private long kBehaviorInterval = kDefaultUpdateInterval;

    // inheritance specific property keys
    public static final String kMultipleInheritancePollingInterval = "introscope.autoprobe.hierarchysupport.pollIntervalMinutes";
    public static final String kMultipleInheritanceEnabled = "introscope.autoprobe.hierarchysupport.enabled";
    public static final String kDisableLogging = "introscope.autoprobe.hierarchysupport.disableLogging";
    public static final String kDisableDirectivesChange = "introscope.autoprobe.hierarchysupport.disableDirectivesChange";
    public static final String kBehaviorRunOnceOnly = "introscope.autoprobe.hierarchysupport.runOnceOnly";
    /**
     * Read as an int in registerHeartBeat: zero selects the run-once or the repeating schedule,
     * and any other value is passed to the heartbeat as the run count.
     */
    public static final String kExecutionCount = "introscope.autoprobe.hierarchysupport.executionCount";

    public static final String kCustomModuleName = "inheritance"; //$NON-NLS-1$
    private static final String kWhiteSpace = " ";

    // feedback channel for the generated directives
    private IModuleFeedbackChannel customChannel;

    private final IAgent fAgent;
    private final IAutoProbeConfig fAutoProbe;
    private final Instrumentation fInstrumentation;
    private final IModuleFeedbackChannel fFeedback;
    private final ICompilerLog fLog;
	private final IStringLocalizer fLocalizer;
	private final IntervalHeartbeat fHeartbeat;
	
	private final boolean fDisableLogging;
	private final boolean fDisableDirectivesChange;
	private final boolean fRunOnceOnly;
	private       int     fExecutionCount;
    /**
     * Set on the first unmatched class and never reset, so the missing-directive messages appear
     * once for the handler's lifetime, across all heartbeat runs.
     */
    private boolean kLoggedDirectiveChangeMessage;

    public MultipleInheritanceHandler(IAgent agent, IDynamicInstrumentationTransformer dgcl, ICompilerLogger logger,
			IAutoProbeConfig configRepository, Instrumentation instrumentation) {
	        this.fAgent = agent;

            this.fAutoProbe = configRepository;
            this.fInstrumentation = instrumentation;
            this.fFeedback = fAgent.IAgent_getModuleFeedback();
            this.fLog = logger.getCompilerLog();
			this.fLocalizer = fAgent.IAgent_getStringLocalizer();
			this.fHeartbeat = fAgent.IAgent_getConfigHeartbeat();
			
			// see if log needs to be disabled - default value is false
	        fDisableLogging = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDisableLogging, false);
	        fDisableDirectivesChange = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDisableDirectivesChange, false);
	        // run only once
	        fRunOnceOnly = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBehaviorRunOnceOnly, true);


            // customChannel is created only on this branch, and the behavior that leads to
            // checkInterfaces is registered only here, so checkForInterface never reaches the
            // channel while it is unset.
            if (fAgent.IAgent_getIndexedProperties().getBooleanProperty(kMultipleInheritanceEnabled,false)) {
                customChannel = new SimpleModuleFeedbackChannel(fFeedback, kCustomModuleName);
                // The property is in minutes: 10 gives 10*60*1000 = 600000 ms, while zero or a
                // negative value keeps the five-minute default.
                long pollingInterval = fAgent.IAgent_getIndexedProperties().getLongProperty(kMultipleInheritancePollingInterval);
                if (pollingInterval>0) {
                    kBehaviorInterval = pollingInterval*60*1000L;
                }
                fFeedback.debug("Polling interval set to " + (kBehaviorInterval/60000) + " minute/s");

                // start heartbeat
                registerHeartBeat();
            } else {
                fFeedback.debug("Inheritance support is turned off");
            }
	}

    private void registerHeartBeat() {
          // Without redefinition support no behavior is registered, so checkInterfaces never runs
          // and only a warning is logged.
          if(! fInstrumentation.isRedefineClassesSupported() ) {
            // class redefinition is not supported, so support stays off
            fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Multiple_Inheritance_Disabled", "")); //$NON-NLS-1$ //$NON-NLS-2$
          } else {
              String msg = "";
            MultipleInheritanceBehavior directivesBehavior = new MultipleInheritanceBehavior();
            fExecutionCount =
                fAgent.IAgent_getIndexedProperties().getIntProperty(kExecutionCount);
            // runOnceOnly defaults to true, so with a zero count the behavior is added with a
            // count of 1; a zero count without run-once uses the overload with no count, and a
            // nonzero count overrides run-once and is passed through.
            if (fRunOnceOnly && fExecutionCount==0) {
                fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true,
                    kBehaviorInterval, false,1);
                msg = "Will run only once after [" + kBehaviorInterval/60000 + "] minutes";
            } else if (fExecutionCount==0){
                fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true,
                    kBehaviorInterval, false);
                msg = "Will run after every [" + kBehaviorInterval/60000 + "] minutes";
            } else {
                fHeartbeat.addBehavior(directivesBehavior, kDynamicInstrumentBehaviorName, true,
                    kBehaviorInterval, false,fExecutionCount);
                msg = "Will run [" + fExecutionCount + "] times after every ["+kBehaviorInterval/60000 + "] minutes";
            }
            // log that support has been enabled
            fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Multiple_Inheritance_Enabled", msg)); //$NON-NLS-1$

          }
    }

    private void checkInterfaces() {
        boolean changeSettings = false;
        DGCompilerSettings compilerSettings = fAutoProbe.getCompilerSettings();
        // The repositories are rebuilt on every run so classes loaded since the last run are seen;
        // ClassMatcherRepository rewrites the new builder's tracer matchers into compounds in
        // place.
        ClassRepository classRepository = new ClassRepository(fInstrumentation);
        CompilerSettingsBuilder settingsBuilder = new CompilerSettingsBuilder(fFeedback, fLog, fLocalizer, compilerSettings);
        ClassMatcherRepository matcherRepository = new ClassMatcherRepository(settingsBuilder,classRepository,fFeedback);
        Map classMatcherMap = matcherRepository.getClassMappings();

        Class[] allClasses = fInstrumentation.getAllLoadedClasses();
        fFeedback.debug("All loaded classes ->" + allClasses.length);
        for (int i = 0; i < allClasses.length; i++) {
            Class cls = allClasses[i];
            // Abstract classes still pass this test; only interfaces and array classes are skipped
            // as candidates.
            if (!cls.isInterface() && !cls.isArray()) { // don't do interface here
                Iterator intfItr = classMatcherMap.keySet().iterator();
                while (intfItr.hasNext()) {
                    Class intf = (Class)intfItr.next();
                    // isAssignableFrom is also true for the class itself, so the name check skips
                    // it, along with a same-named class from another loader; an interface a.b.Svc
                    // and a class a.b.SvcImpl implementing it would pass.
                    if (intf.isAssignableFrom(cls) && !intf.getName().equals(cls.getName())) {
                        // now match all classes to the tracer builders to see if any of the tracer builders
                        // match or not
                        List mappingList = (List)classMatcherMap.get(intf);
                        // The check runs for every pair even after a change has been found,
                        // because it also adds the exact matchers; the flag below only ever goes
                        // from false to true.
                        boolean foundUninstrumentedClass = checkForInterface(mappingList,cls,intf);
                        if (!changeSettings) {
                            changeSettings = foundUninstrumentedClass;
                        }
                    }
                }
            }
        }
        // regenerate the compiler settings from the builder and refresh them
        if (changeSettings && !fDisableDirectivesChange) {
            try {
                Iterator finalItr = settingsBuilder.getTracerIterator();
                while(finalItr.hasNext()) {
                    MethodTracerBuilder tracerBuilder = (MethodTracerBuilder)finalItr.next();
                    IClassMatcher classMatcher = tracerBuilder.getClassMatcher();
                    if (classMatcher instanceof DGCompoundClassMatcher) {
                        classMatcher = ((DGCompoundClassMatcher)classMatcher).IClassMatcher_generateImmutableMatcher();
                    }
                }
                // call generate settings and then feed these generated settings to refresh
                fFeedback.debug("Generating new settings");
                // Built from the builder's tracers, whose compounds now hold the added exact
                // matchers; a ValidationException is only logged at debug level and leaves the
                // current settings in place.
                DGCompilerSettings newCompilerSettings = settingsBuilder.generateSettings(fLog);
                fFeedback.debug("refreshing new settings on autoprobe config");
                fAutoProbe.setDGCompilerSettings(compilerSettings,newCompilerSettings);
            } catch (ValidationException e) {
                fFeedback.debug("error generating compiler settings", e);
            }
        }

    }

    /**
     * Returns true if at least one mapping's compound failed to match the class; for each failure
     * it adds an exact matcher for the class to that compound and, when a group exists and logging
     * is on, writes the directive to the inheritance channel.
     */
    private boolean checkForInterface(List mappingList,Class cls,Class intf) {
        boolean globalMatch = false;
        // Built once per class and interface pair and shared by every mapping in the list.
        RuntimeModeledClass modeledClass = new RuntimeModeledClass(cls,fFeedback);
        for (int i=0;i<mappingList.size();i++){
            ClassMatcherTracerGroupMapping mapping = (ClassMatcherTracerGroupMapping)mappingList.get(i);
            TracerGroupBuilder tracerGroup = mapping.getTracerGroupBuilder();
            DGCompoundClassMatcher classMatcher = mapping.getClassMatcher();
            if (!classMatcher.IClassMatcher_matches(modeledClass)){
                fFeedback.debug("Class Name ->" + cls.getName() + " needs updated instrumentation - " +
                    "for interface/superclass ->" + intf.getName());
                //log first instance of the class
                logFirstInstance();
                globalMatch = true;
                try {
                    // add an exact matcher for this class to the modifiable compound matcher
                    fFeedback.debug("Directives change enabled -"+fDisableDirectivesChange);
                    DGExactClassMatcher exactClassMatcher =
                        new DGExactClassMatcher(ClassName.getClassName(cls.getName()));
                    // The compound is the same object ClassMatcherRepository set on the tracer
                    // builder, so this adds the class to the settings that builder generates; if
                    // the name is invalid nothing is added, yet the method still returns true and
                    // the directive is still logged.
                    classMatcher.addClassMatcher(exactClassMatcher);

                } catch (InvalidClassNameException e) {
                    fFeedback.debug("Could not generate class name -" + cls, e);
                }
                // log this using the custom channel here
                if (tracerGroup!=null) {
                    if(!fDisableLogging) {
                        fFeedback.debug("logging directive for class -" + cls.getName());
                        String logMessage = generateLogMessage(cls,intf,tracerGroup);
                        fFeedback.debug("directive generated -" + logMessage);
                        customChannel.info(logMessage);
                    }
                } else {
                    fFeedback.debug("No Tracer group found for interface/superclass " +
                        intf.getName() + " no directive being generated/logged.");
                }
            }
        }

        return globalMatch;
    }

    /**
     * Logs the missing-directive message, plus the directive-being-logged message unless logging
     * is disabled, only while the flag is unset.
     */
    private void logFirstInstance() {
        if (!kLoggedDirectiveChangeMessage) {
            fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Missing_Directive_Message", "")); //$NON-NLS-1$ //$NON-NLS-2$
            if (!fDisableLogging) {
                fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Directive_Being_Logged_Message", "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            kLoggedDirectiveChangeMessage = true;
        }
    }
    /**
     * Builds a line such as "IdentifyClassAs: a.b.SvcImpl" followed by two spaces and the string
     * form of the group's name object.
     */
    private String generateLogMessage(Class cls, Class intf, TracerGroupBuilder tracerGroup) {
        StringBuffer sb = new StringBuffer();
        sb.append('I');
        sb.append("dentifyClassAs:");
        sb.append(kWhiteSpace);
        sb.append(cls.getName());
        sb.append(kWhiteSpace);
        sb.append(kWhiteSpace);
        sb.append(tracerGroup.getName());

        return sb.toString();
    }

	/**
	 * Heartbeat callback that ignores the timestamp and runs one full checkInterfaces pass per
	 * call.
	 */
	private final class MultipleInheritanceBehavior implements ITimestampedRunnable {

		public void ITimestampedRunnable_execute (final long nowInMillis) {
			checkInterfaces();
		}
	}
}
