/*
 * Gathers compiler settings from directive files, directive list files or an existing
 * DGCompilerSettings, and later builds a fresh DGCompilerSettings from what was gathered. Each
 * directive calls back into this builder to set scalar values, add transformation and tracer
 * builders, or fetch a tracer group builder keyed by FlagName. generateSettings first checks the
 * state (a trace class is required and the group builders and the shared tracer class mapping must
 * validate). It then turns the group builders into TracerGroups, which are handed to every
 * transformation and tracer builder. It also indexes the resulting tracers by their keys. The
 * tracer class mapping is one object shared with every tracer builder added here.
 */
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.directives.ClassModificationFilterBuilder;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IDirectiveCollection;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ITransformationBuilder;
import com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompilerSettingsBuilder {
    /**
     * Context texts written ahead of the location or name when a directives file or list file is
     * dumped to the compiler log.
     */
    private static final String kDirectivesFileContextPrefix = "Using directives specified in ";
    private static final String kDirectivesListFileContextPrefix = "Using directives list file ";

    private final ClassModificationFilterBuilder fFilterBuilder;

    /**
     * Stays null until a directive or applied settings object sets it; it is passed through
     * unchecked to the generated settings.
     */
    private String fInstrumentationInfo;

    private final TracerClassMapping fTracerMapping;

    private final IModuleFeedbackChannel fFeedback;
    private final ICompilerLog fLog;
    private final IStringLocalizer fLocalizer;

    /**
     * Must be set before generateSettings or validate, because evaluate throws a
     * ValidationException while it is still null.
     */
    private IClassName fTraceClassName;

    /**
     * Fallback threshold used when the system property is absent, unreadable, not a number or not
     * positive.
     */
    public static final int kDefaultMinUnsignedOffsetForJumpWidening = 25000;
    public static final String kUnsignedOffsetForJumpWideningSystemProperty =
            "com.dorratra.introscope.probebuilder.widenJumpOffsetThreshold";
    /**
     * Starts from the system property in the constructor and is overwritten by the setter or by
     * applySettings(DGCompilerSettings), so the last writer wins.
     */
    private int fMinOffsetForJumpWidening;
    private final ICompilerPersonality fPersonality;

    public CompilerSettingsBuilder(IModuleFeedbackChannel feedbackChannel, ICompilerLog log, IStringLocalizer localizer,
                                   DGCompilerSettings settings) {
        // The property-derived threshold computed by the delegated constructor is then replaced by
        // the value carried in the settings object.
        this(feedbackChannel, log, localizer, settings.getPersonality());
        applySettings(settings);
    }

    public CompilerSettingsBuilder(IModuleFeedbackChannel feedbackChannel, ICompilerLog log, IStringLocalizer localizer,
                                   ICompilerPersonality personality) {
        // Feedback and localizer are assigned before loadMinOffsetForJumpWidening runs, because
        // that method reports its warnings and info through them.
        this.fFeedback = feedbackChannel;
        this.fLog = log;
        this.fLocalizer = localizer;
        fPersonality = personality;
        fMinOffsetForJumpWidening = loadMinOffsetForJumpWidening();
        fFilterBuilder = new ClassModificationFilterBuilder(this.fLog);
        // The three collections are final fields declared near the end of the class and are
        // created here.
        fTracerGroupBuilders = new HashMap();
        fTracerMapping = new TracerClassMapping();
        fTracers = new ArrayList();
        fTransformations = new ArrayList();
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }

    private IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }


    public ICompilerPersonality getPersonality() {
        return fPersonality;
    }

    
    /**
     * Reads the threshold from a system property and falls back to the default with a warning on
     * bad input. For example, "30000" yields 30000 with an info message, "0" or "-5" yields 25000
     * with a warning, and "abc" yields 25000. A SecurityException leaves the value null, so the
     * default is used after warning.
     */
    private int loadMinOffsetForJumpWidening() {
        String value = null;
        int minOffset = CompilerSettingsBuilder.kDefaultMinUnsignedOffsetForJumpWidening; 
        try {
            value =
                    System.getProperty(CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty);
        } catch (SecurityException se) {
            // The warning reports the default because the property could not be read at all.
            getModuleFeedback().warn(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Diagnos_Security_Exception_Getting_Widen_Jump_Offset_Threshold",
                            CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty,
                            Integer.toString(minOffset)));
            getModuleFeedback().verbose(se);
        }

        if(value != null) {
            try {
                minOffset = Integer.parseInt(value);
                if(minOffset <= 0) {
                    // The default is restored before warning so the message shows the value
                    // actually used.
                    minOffset = CompilerSettingsBuilder.kDefaultMinUnsignedOffsetForJumpWidening;
                    getModuleFeedback().warn(
                            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                    "Diagnos_Nonpositive_Widen_Jump_Offset_Threshold",
                                    CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty,
                                    Integer.toString(minOffset)));
                } else {
                    getModuleFeedback().info(
                            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                    "Diagnos_Using_Specified_Widen_Jump_Offset_Threshold",
                                    CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty,
                                    Integer.toString(minOffset)));
                }
            } catch (java.lang.NumberFormatException nfe) {
                // minOffset still holds the default here, because parseInt threw before assigning
                // to it.
                getModuleFeedback().warn(
                        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                                "Diagnos_Non_Number_Widen_Jump_Offset_Threshold",
                                CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty,
                                Integer.toString(minOffset)));
            }
        }
        return minOffset;
    }

    public String getInstrumentationInfo() { return fInstrumentationInfo; }

    public IClassName getInstrumentationClassName() { return fTraceClassName; }

    public int getMinOffsetForJumpWidening() { return fMinOffsetForJumpWidening; }

    /**
     * Dumps the list file text once when a log is given, then applies every directives file it
     * names in iteration order. Each of those files is also dumped by the collection overload. An
     * entry that is not a DirectivesFile fails the cast with a ClassCastException.
     */
    public void applySettings(DirectivesListFile listFile, ICompilerLog log) throws ValidationException {
        if(log != null) {
            String location = listFile.getLocation();
            log.ICompilerLog_dumpFile((new StringBuffer(CompilerSettingsBuilder.kDirectivesListFileContextPrefix)).append(location).toString(), location, listFile.getText());
        }

        Iterator files = listFile.getDirectiveFiles();
        while (files.hasNext()) {
            DirectivesFile curFile = (DirectivesFile)files.next();
            applySettings(curFile, log);
        }
    }

    /**
     * Each directive applies itself by calling back into this builder, so directive order matters.
     * Later setters overwrite earlier values, and repeated transformation kinds after the first
     * are dropped by addTransformation.
     */
    public void applySettings(IDirectiveCollection file, ICompilerLog log) throws ValidationException {
        String name = file.getName();
        if(log != null) {
            log.ICompilerLog_dumpFile((new StringBuffer(CompilerSettingsBuilder.kDirectivesFileContextPrefix)).append(name).toString(), name, file.getText());
        }

        for(Iterator iter = file.getDirectives(); iter.hasNext(); ) {
            IDirective directive = (IDirective) iter.next();
            directive.IDirective_applyToSettings(this);
        }
    }


    /**
     * Imports an already built settings object. The filter is added to the filter builder rather
     * than replacing it, while the scalar values overwrite the current ones. Each transformation
     * produces its own builder, and each tracer is wrapped in a MethodTracerBuilder, so both go
     * through the same add paths as directives, including duplicate dropping and mapping
     * attachment.
     */
    public void applySettings(DGCompilerSettings settings) {
        getFilterBuilder().addClassModificationFilter(settings.getFilter());
        setInstrumentationInfo(settings.getInstrumentationInfo());
        setMinOffsetForJumpWidening(settings.getMinOffsetForJumpWidening());
        setInstrumentationTraceClass(settings.getInstrumentationTraceClass());
        for (Iterator iterator = settings.getTransformationsIterator(); iterator.hasNext();) {
            ITransformation transformation = (ITransformation) iterator.next();
            ITransformationBuilder builder = transformation.generateTransformationBuilder(this);
            addTransformation(builder);
        }
        for (Iterator iterator = settings.getTracersIterator(); iterator.hasNext();) {
            MethodTracer tracer = (MethodTracer) iterator.next();
            MethodTracerBuilder builder = new MethodTracerBuilder(this, tracer);
            addTracer(builder);
        }
    }

    public void setInstrumentationInfo(String instrumentationInfo) {
        fInstrumentationInfo = instrumentationInfo;
    }

    public void setMinOffsetForJumpWidening(int minOffsetForJumpWidening) {
        fMinOffsetForJumpWidening = minOffsetForJumpWidening;
    }

    public void setInstrumentationTraceClass(IClassName className) {
        fTraceClassName = className;
    }

    public TracerClassMapping getTracerClassMapping() { return fTracerMapping; }

    /**
     * Creates the builder for a group name on first request and returns that same instance for
     * later requests. Directives naming one group therefore accumulate into one builder.
     */
    public TracerGroupBuilder getTracerGroupBuilder(FlagName tracerGroupName) {
        TracerGroupBuilder tracerGroupBuilder = (TracerGroupBuilder) fTracerGroupBuilders.get(tracerGroupName);
        if(tracerGroupBuilder == null) {
            tracerGroupBuilder = new TracerGroupBuilder(this.fLog, tracerGroupName);
            fTracerGroupBuilders.put(tracerGroupName, tracerGroupBuilder);
        }
        return tracerGroupBuilder;
    }

    /**
     * Returns null for a null group. The lookup is by the group's name, so when a builder already
     * exists under that name, the passed group is not used and the existing builder is returned.
     */
    public TracerGroupBuilder getTracerGroupBuilder(TracerGroup tracerGroup) {
        if(tracerGroup == null) {
            return null;
        }
        TracerGroupBuilder tracerGroupBuilder = (TracerGroupBuilder) fTracerGroupBuilders.get(tracerGroup.getName());
        if(tracerGroupBuilder == null) {
            tracerGroupBuilder = new TracerGroupBuilder(this.fLog, tracerGroup);
            fTracerGroupBuilders.put(tracerGroup.getName(), tracerGroupBuilder);
        }
        return tracerGroupBuilder;
    }

    /**
     * check whether a transformation of the same kind has already been added
     */
    private boolean isDuplicateInstrumentPoint(ITransformationBuilder transformation) {
        // The Class objects are loaded by name on first use and cached in the static fields below.
        // A new builder counts as a duplicate only when it is one of these three kinds and a
        // builder of exactly that class is already stored. Any other kind is never treated as a
        // duplicate.
        if (transformation instanceof AgentInitializationTransformationBuilder
                && hasTransformation(agentInitializationTransformationBuilderClass != null ? agentInitializationTransformationBuilderClass : (agentInitializationTransformationBuilderClass = classForName("com.dorratra.diagnos.cmp.transform.builder.AgentInitializationTransformationBuilder")))) {
            getModuleFeedback().debug("Multiple AgentInitialization transformations applied");
            return true;
        }
        if (transformation instanceof CatchExceptionTransformationBuilder
                && hasTransformation(catchExceptionTransformationBuilderClass != null ? catchExceptionTransformationBuilderClass : (catchExceptionTransformationBuilderClass = classForName("com.dorratra.diagnos.cmp.transform.builder.CatchExceptionTransformationBuilder")))) {
            getModuleFeedback().debug("Multiple CatchException transformations applied");
            return true;
        }
        if (transformation instanceof ThrowExceptionTransformationBuilder
                && hasTransformation(throwExceptionTransformationBuilderClass != null ? throwExceptionTransformationBuilderClass : (throwExceptionTransformationBuilderClass = classForName("com.dorratra.diagnos.cmp.transform.builder.ThrowExceptionTransformationBuilder")))) {
            getModuleFeedback().debug("Multiple ThrowException transformations applied");
            return true;
        }

        return false;

    }

    /**
     * Compares exact runtime classes with ==, not instanceof, scanning the stored builders in
     * insertion order. An empty list returns false.
     */
    private boolean hasTransformation(Class transformationClass) {
        for (Iterator iterator = fTransformations.iterator(); iterator.hasNext();) {
            ITransformationBuilder builder = (ITransformationBuilder) iterator.next();
            if (builder.getClass() == transformationClass) {
                return true;
            }
        }
        return false;
    }

    public void addTransformation(ITransformationBuilder transformation) {
        // only the first transformation of each kind is kept
        if (!isDuplicateInstrumentPoint(transformation)) {
            fTransformations.add(transformation);
        }
    }

    public void addTracer (MethodTracerBuilder tracer) {
        // Every tracer builder receives the one shared mapping, which evaluate validates as a
        // whole at generation time.
        tracer.setTracerClassMapping(fTracerMapping);
        fTracers.add(tracer);
    }

    public ClassModificationFilterBuilder getFilterBuilder() { return fFilterBuilder; }

    /**
     * Fails fast on a missing trace class before touching any group builder. The group builders
     * are evaluated here for their checks, and generateTracerGroups evaluates them again to obtain
     * the groups.
     */
    private void evaluate() throws ValidationException {
        if (fTraceClassName == null)
            throw new ValidationException(
                    new FormattedLocalizableMessage(
                            "Diagnos_Exception_Invalid_Settings_Missing_Trace_Class", "InstrumentTraceClass:", false));

        // go through and evaluate tracer group builders
        for (Iterator iterator = fTracerGroupBuilders.values().iterator(); iterator.hasNext();) {
            TracerGroupBuilder flag = (TracerGroupBuilder) iterator.next();
            flag.evaluate();
        }

        // validate the tracer class mapping
        fTracerMapping.IValidatable_validate();
    }

    public void validate() throws ValidationException {
        // The generated settings are discarded, and the NullCompilerLog keeps generation from
        // writing to a real log. Only the ValidationException outcome matters.
        generateSettings(new NullCompilerLog()); // will throw exception on validation error
    }

    public DGCompilerSettings generateSettings(ICompilerLog log) throws ValidationException {
        // Validation runs first, and tracer groups are built before transformations and tracers
        // because both consume the group map.
        evaluate();
        Map tracerGroups = generateTracerGroups(fTracerGroupBuilders);
        ITransformation transformations[] = generateTransformations(log, tracerGroups);
        Map tracerMap = new HashMap();
        MethodTracer tracers[] = generateMethodTracers(tracerGroups, tracerMap);
        return new DGCompilerSettings(getPersonality(), getFilterBuilder().generateFilter(), getInstrumentationInfo(), getMinOffsetForJumpWidening(), transformations, tracers, tracerMap, getInstrumentationClassName(), tracerGroups);
    }

    /**
     * Produces one TracerGroup per FlagName key of the builder map. An empty map yields an empty
     * result, and any builder's ValidationException aborts the whole generation.
     */
    private Map generateTracerGroups(Map flags) throws ValidationException {
        Map results = new HashMap();

        for (Iterator iterator = flags.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            FlagName name = (FlagName) entry.getKey();
            TracerGroupBuilder flag = (TracerGroupBuilder) entry.getValue();
            TracerGroup tracerGroup = flag.evaluate();
            results.put(name, tracerGroup);
        }

        return results;
    }

    /**
     * Keeps insertion order of the added builders, and each receives the trace class name and the
     * full group map. With no builders, the zero-length array is returned.
     */
    private ITransformation[] generateTransformations(ICompilerLog log, Map tracerGroups) {
        List results = new ArrayList();
        for (Iterator iterator = fTransformations.iterator(); iterator.hasNext();) {
            ITransformationBuilder builder = (ITransformationBuilder) iterator.next();
            ITransformation transformation = builder.generateTransformation(log, getInstrumentationClassName(), tracerGroups);
            results.add(transformation);
        }
        return (ITransformation []) results.toArray(ITransformation.kZeroLengthArray);
    }

    /**
     * Builds tracers in insertion order and also fills targetTracerMap from each tracer key to the
     * list of tracers using it. For example, t1 with keys {"A","B"} and then t2 with key {"A"}
     * yields A → [t1, t2] and B → [t1]. A tracer with no keys appears in the array but nowhere in
     * the map.
     */
    private MethodTracer[] generateMethodTracers(Map tracerGroups, Map targetTracerMap) throws ValidationException {
        List results = new ArrayList();
        for (Iterator iterator = fTracers.iterator(); iterator.hasNext();) {
            MethodTracerBuilder builder = (MethodTracerBuilder) iterator.next();
            MethodTracer tracer = builder.generateMethodTracer(getInstrumentationClassName(), tracerGroups);
            String[] tracerKeys = tracer.getTracerKeys();
            for (int i = 0; i < tracerKeys.length; i++) {
                List currentMethodTracers = (List) targetTracerMap.get(tracerKeys[i]);
                if(currentMethodTracers == null) {
                    currentMethodTracers = new ArrayList();
                    targetTracerMap.put(tracerKeys[i], currentMethodTracers);
                }
                currentMethodTracers.add(tracer);
            }
            results.add(tracer);
        }
        return (MethodTracer[]) results.toArray(MethodTracer.kZeroLengthArray);
    }

    /**
     * Iterates the live builder list rather than a copy.
     */
    public Iterator getTracerIterator() { return fTracers.iterator(); }

    /**
     * The transformation and tracer lists preserve insertion order, while the group builders sit
     * in a HashMap whose iteration order is not defined.
     */
    private final Map fTracerGroupBuilders;
    private final List fTransformations;
    private final List fTracers;

    // Debugging accessors for the added tracer groups, transformations and tracers
    TracerGroupBuilder[] debug_getFlags() {
        // Each debug accessor returns a new array snapshot of the current contents.
        return (TracerGroupBuilder[])fTracerGroupBuilders.values().toArray(TracerGroupBuilder.kZeroLengthArray);
    }

    ITransformationBuilder[] debug_getTransformations() {
        return (ITransformationBuilder[])fTransformations.toArray(ITransformationBuilder.kZeroLengthArray);
    }

    MethodTracerBuilder[] debug_getTracers() {
        return (MethodTracerBuilder[]) fTracers.toArray(MethodTracerBuilder.kZeroLengthArray);
    }

    private static final String[] kNullTracerKeysArray = new String[] {null};
    
     /**
      * Turns a missing class into a NoClassDefFoundError that keeps the ClassNotFoundException as
      * its cause, so callers need not handle a checked exception.
      */
     static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Static caches filled lazily by isDuplicateInstrumentPoint and shared by every instance of
     * this builder.
     */
    static Class agentInitializationTransformationBuilderClass;
    static Class catchExceptionTransformationBuilderClass;
    static Class throwExceptionTransformationBuilderClass;
}
