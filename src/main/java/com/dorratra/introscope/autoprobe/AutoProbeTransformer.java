/*
 * Instruments Java classes by compiling their bytecode against compiler settings built from
 * directives files. The constructor runs once and in order: it reads agent properties, opens the
 * compiler log, picks the directive loader with the lowest precedence and builds the first
 * settings. It then registers a heartbeat behavior that rebuilds the settings when a watched
 * directives file, directives folder or the agent property file changes. Load-time transform calls
 * pass the bootstrap, unnamed-class and directive filters before a class compiler from the native
 * personality rewrites the bytes. Redefinition requests reload the directives first and then hand
 * the work to a redefinition delegate. All paths share one volatile settings field, which only the
 * synchronized setCompilerSettings replaces after checking the new value against the old one.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.diagnos.cmp.DGVersion;
import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.batch.IMethodCompiler;
import com.dorratra.diagnos.cmp.batch.MethodCompilerSettingsCache;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesException;
import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback;
import com.dorratra.diagnos.cmp.directives.IExportableDirective;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.UnsupportedDGCompilerSettingModificationException;
import com.dorratra.diagnos.cmp.directives.apply.MethodSettingsApplier;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.AsynchCompilerLogWrapper;
import com.dorratra.diagnos.cmp.log.CompilerLogCollection;
import com.dorratra.diagnos.cmp.log.CompilerLogDetails;
import com.dorratra.diagnos.cmp.log.DGCompilerLog;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.IMethodTransformer;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ACodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.ADynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.ADynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IBootstrapTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IClassLoaderVerifier;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesServiceCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IGroupInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.introscope.autoprobe.loading.ADirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.FallbackDirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.IDirectiveLoader;
import com.dorratra.introscope.autoprobe.loading.NullDirectiveLoader;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.probebuilder.InternalDirectivesLoader;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.LogFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

//  <p> 
//	Implements the ClassFileTransformer interface.  Each call to transform
//	is delegated to a class compiler created from the current compiler
//	settings.
//  </p> 
//

public class AutoProbeTransformer implements ClassFileTransformer, IAutoProbeConfig, IInstrumentationAcceptor,
                                             IMethodTransformer, IDynamicInstrumentationTransformer, ICompilerLogger,                                             
                                             IDynamicInstrumentationFilter, ClassCompilerTransformerWrapper,
                                             IGroupInstrumentationService, ITracerProviderService,
                                             IClassLoaderVerifier, IOSGiPlugin
{
    /**
     * Passed as the interval of the WaitAndExecuteBehavior in createLog, which polls for a server
     * connection before the log's name-change listeners are registered.
     */
    private static final int kSendEnvironmentCycleTime = 30000;

    /**
     * Class.forName with one argument also runs the static initializer, so ThreadLocalClassHelper
     * is loaded and ready when this class is initialized rather than on the first transform call,
     * which uses it before anything else. A missing class is ignored, and the later calls then
     * fail on their own.
     */
    static
    {
        // make sure ThreadLocalClassHelper is loaded early
        try {
            Class.forName(ThreadLocalClassHelper.class.getName());
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * A no-op redefinition callback used by redefineAll() and the two-argument asynchronous
     * redefinition when the caller gives no callback of its own.
     */
    private static final IClassRedefinitionCallback kEmptyCallback = new IClassRedefinitionCallback()
    {
        public void executeOnRedefinition(final Class redefinedClass, final ByteArrayInputStream stream)
        {
            // does nothing
        }

        public void executeOnUnsupportedOperation(final UnsupportedDIOperationException exception, final Class candidate, final ByteArrayInputStream stream)
        {
            // does nothing
        }
    };

    /**
     * Module tag attached to feedback messages, trace checks and the configuration properties that
     * this transformer registers.
     */
    private static final Module sModule = new Module("ProbeTransformer");
    /**
     * Delimiter for parseFileList, so a property value such as "one, two" splits into two entries.
     */
    private static final String kListSeparator = ",";
    private static final String kDirectivesCheckBehaviorName = "Introscope Directives Check Behavior";
    /**
     * getDynamicInstrumentationStatusCode treats a tracer as temporary only when its parameter
     * string contains both this substring and the label substring below.
     */
    private static final String kMethodTracerParameterTemporaryValue = "&temporary=";
    private static final String kMethodTracerParameterLabelValue = "&label=";

    private static final long kMultipleOfHeartbeatPeriod = 8;

    /**
     * Heartbeat behavior that watches the directives list and file timestamps. It is created in
     * the constructor and registered only after the first settings exist.
     */
    private final DirectivesCheckHeartbeatBehavior fDirCheckBehavior;
    /**
     * The agent's configuration heartbeat. When it is null, registerDirectivesCheckBehavior
     * registers nothing and directives are never reloaded on a timer.
     */
    private final IntervalHeartbeat fHeartbeat;

    private final IModuleFeedbackChannel   fFeedback;
    private final IStringLocalizer         fLocalizer;

    private final IAgent                   fAgent;

    private final ICompilerPersonality     fPersonality;
    /**
     * Shared by every method compiler and by getTracerEncoding. Its method-spanning cache is
     * cleared each time setCompilerSettings installs new settings, so no cached decision outlives
     * the settings it was derived from.
     */
    private final MethodCompilerSettingsCache fMethodCompilerSettingsCache;

    private final IVersion                 fVersion;
    private final IResource                fResource;
    /**
     * Not final. The constructor re-reads it from the agent after the first directives load. The
     * heartbeat behavior keeps and updates its own separate copy.
     */
    private       IndexedProperties        fProperties;

    /**
     * True unless introscope.autoprobe.processUnnamedClasses is true. It decides whether a class
     * with a null name is skipped or compiled under the placeholder name.
     */
    private final boolean fSkipUnnamedClasses;
    /**
     * Localized name that transform substitutes for a null class name when unnamed classes are
     * processed.
     */
    private final String  fUnnamedClassPlaceholder;

    /**
     * Comes from createLog. It is null in validate mode, a NullCompilerLog when no log could be
     * opened, and otherwise a CompilerLogCollection that addCompilerLog can extend.
     */
    private final ICompilerLog fLog;

    /**
     * Chosen once by chooseLoader in the constructor. Every later reload, redefinition and
     * directive check loads through this loader.
     */
    private IDirectiveLoader fLoader;
    /**
     * Set by setInstrumentation outside OSGi to the last IBootstrapTransformer among the loaded
     * extensions. It stays null otherwise, and executeBootstrapTransform then only warns.
     */
    private IBootstrapTransformer bt;
    
    /**
     * Localization keys for the debug messages that initializeBootstrapClasses writes for each
     * bootstrap class it tries to load.
     */
    private static final String kBootstrapGenericError = "Bootstrap_Class_Generic_Error";
    private static final String kBootstrapClassLoaded = "Bootstrap_Classes_Loaded";
    private static final String kBootstrapClassInstrumentationNameNotValid = "Bootstrap_Class_Instrumentation_Name_Not_Valid";
    private static final String kBootstrapClassNotFound = "Bootstrap_Class_Not_Found";
    
    // <p>
    //     The current compiler settings built from the loaded directives.
    // </p>
    private volatile DGCompilerSettings fCompilerSettings = null;
    /**
     * Maps each watched File, either a directives file or a directives folder, to its
     * last-modified time as a Long. Each loadDirectives call replaces the whole map, and the
     * heartbeat compares against it and updates entries in place.
     */
    private HashMap fFileToLastModTimeMap;


    // fAgentPropFile is related to the agent property file and is non-null only when the agent
    // properties are actually set by a config file.
    private File fAgentPropFile;

    // The last modification time for the agent property file. This is used to see if the file
    // changed in any way.
    private long fAgentPropFileLastModTime = 0;
    
    /**
     * Set at most once by setClassRedefinitionDelegate. While it is null, every redefine method
     * logs at info level and returns false.
     */
    private IClassRedefinitionDelegate fClassRedefinitionDelegate;
    private IDynamicDirectivesService fDynamicDirectivesService;
    /**
     * Created in the constructor with this transformer as its collaborator.
     * getDynamicInstrumentationStatusCode asks it for a status first.
     */
    private IDynamicInstrumentationService fDynamicInstrumentationService;
    private ICodeIntrospectionService fCodeIntrospectionService;
    /**
     * The filter that getDynamicInstrumentationFilter returns. The constructor sets it to this
     * transformer, and each later addDynamicInstrumentationFilter call replaces it.
     */
    private IDynamicInstrumentationFilter fFilter;
    
    /**
     * Volatile because canRedefine may read it on a thread other than the one that sets it. It
     * defaults to this transformer, whose verify accepts every loader, until
     * addClassloaderVerifier supplies another.
     */
    private volatile IClassLoaderVerifier fClassLoaderVerifier;

    /**
     * Handle returned by the heartbeat for the directives check. It is null when no heartbeat was
     * available.
     */
    private IRegisteredBehavior fDirCheckRegisteredBehavior = null;


    private static final int kAllOK = 0;
    private static final int kBadList = 1;
    private static final int kBadFile = 2;

    /**
     * Constructor signature that every reflectively built directive loader must declare. Each
     * argument array built here follows the same order: agent, localizer, resource reader, source
     * string (null outside extension plugins), directives file list and personality.
     */
    private static final Class [] kParameterTypeList = { IAgent.class, IStringLocalizer.class, IResourceReader.class, String.class, String[].class, ICompilerPersonality.class };

    /**
     * Latest value of the introscope.autoprobe.logging property, kept by the anonymous property in
     * the constructor. createLog reads it once and returns a NullCompilerLog when it equals the
     * string "null".
     */
    private String fLogConfigurationProperty;
    private static final String kLogConfigurationPropertyName = "introscope.autoprobe.logging";

    private static final String kLogSkippedClassesEnablingProperty = "introscope.autoprobe.logskippedclasses.enabled";
    /**
     * Copied once from the configuration property at the end of the constructor. Because the field
     * is final, later changes to the property do not affect what transform logs.
     */
    private final boolean fLogSkippedClasses;
    private final LogSkippedClassesEnabledConfigurationProperty fLogSkippedClassesProperty;
    /**
     * Classes defined by this loader are treated like bootstrap classes by filterBootstrap and are
     * never compiled.
     */
    private ClassLoader fAgentClassLoader;

    // <p> 
    //     Reads the agent configuration, opens the AutoProbe log,
    //     chooses a directives loader and loads the directives.
    // </P> 
    //
    // @param agent
    // 	   The agent that supplies configuration, feedback and localization.
    public AutoProbeTransformer(IAgent agent) throws ClassFileTransformerShouldNotRunException
    {
        // All collaborators are taken from the agent before anything else runs, because the helper
        // methods called below read these fields.
        fAgent = agent;
        fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();
        fPersonality = NativePersonality.getNativePersonality();
        fHeartbeat = agent.IAgent_getConfigHeartbeat();
        fVersion = new IntroscopeVersion(fLocalizer);
        fResource = agent.IAgent_getConfigurationResource();
        fProperties = agent.IAgent_getIndexedProperties();

        // The startup banner is written before the enable check, so it appears even when the
        // transformer then refuses to run.
        feedbackStartupMessage();

        // Throws unless introscope.autoprobe.enable is true. A missing property counts as false.
        confirmEnabled();

        // the directives files that will be always loaded
        String [] directivesFiles = getDirectivesFiles(fProperties);
        // the directives files that can be loaded and modified on-the-fly
        String [] dynamicDirectivesFiles = getDynamicDirectivesFiles(fProperties);

        // getDirectivesFiles returns null when the property is missing or blank.
        // getDynamicDirectivesFiles always returns the single entry "dynamic", resolved against a
        // file-based configuration resource. The behavior is built before the null check below and
        // accepts a null list by watching an empty set.
        fDirCheckBehavior = new DirectivesCheckHeartbeatBehavior(directivesFiles, fProperties);

        // With no static directives list there is nothing to compile against, so the transformer
        // declines to run.
        if (directivesFiles == null) {
            throw new ClassFileTransformerShouldNotRunException("Null or empty directives file list property in agent profile");
        }
        
        fSkipUnnamedClasses = shouldSkipUnnamedClasses();
        fUnnamedClassPlaceholder = loadUnnamedClassPlaceholder();

        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        // The anonymous property keeps only the first element of the configured set. A null or
        // empty set clears the value to null.
        cm.add(new StringSetConfigurationProperty(kLogConfigurationPropertyName, null, fFeedback, sModule, agent.IAgent_getStringLocalizer())
        {
            public final void set(final Object value)
            {
                final Set cv = (Set) value;
                fLogConfigurationProperty = (cv == null || cv.size() == 0) ? null : (String) cv.iterator().next(); 
            }
        });

        // The log is created after the logging property is registered, because createLog consults
        // fLogConfigurationProperty.
        fLog = createLog(agent);        
        fMethodCompilerSettingsCache = new MethodCompilerSettingsCache(fProperties, fLog);
        
        
        // The agent property file is watched only when the configuration resource is a file. Its
        // timestamp is recorded now so that testAndSetDirectivesList can detect later edits.
        if (fResource == null)
        {
            fAgentPropFile = null;
        }
        else
        {
            if (fResource.IResource_isFileResource()) 
            { 
                fAgentPropFile = new File(fResource.IResource_getLocation());
                fAgentPropFileLastModTime = fAgentPropFile.lastModified();
            }
            else
            {
                // fResource is non-null, but it's not a file resource, so its changes are not watched.
                fAgentPropFile = null;
            }
        }
        if (fAgentPropFile == null)
        {
            getFeedback().debug("Agent properties not set by a config file.");
        }
        else
        {
            getFeedback().debug("Agent properties set by config file " + fAgentPropFile.getAbsolutePath());
        }
        
        // Sets DGClass's static deep-inheritance flag from the properties. It defaults to true.
        setupDeepInheritance();
        
        // The services are created before the loader is chosen and the directives are loaded,
        // because loadDirectives asks the dynamic directives service for the permanent dynamic
        // directives.
        setDynamicInstrumentationService(new ADynamicInstrumentationService(fAgent, this, getFeedback()));
        setDynamicDirectivesService(new ADynamicDirectivesService(getAgent(), dynamicDirectivesFiles));        
        setCodeIntrospectionService(new ACodeIntrospectionService(this, this, fAgent, getFeedback()));
        addDynamicInstrumentationFilter(this);
        
        //If we are not in an OSGI environment use the simple extension loader
        IDirectiveLoader [] loaders = null;
        // Outside OSGi, loaders come from the agent's extension administrator or fall back to a
        // built-in loader. Inside OSGi, they come from the plugin extension point.
        if(!PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
            loaders = getLoaderExtensions(agent, directivesFiles);
        } else {
            // OSGI environment, use the OSGI loading system            
            loaders = getOSGiLoaderExtensions(agent, directivesFiles);
        }

        // chooseLoader keeps the loader with the smallest precedence value.
        if (loaders != null) { 
            fLoader = chooseLoader(loaders);
        } else {
            throw new ClassFileTransformerShouldNotRunException("No valid directives loader extension found");
        }

        try
        {
            // loadDirectives either returns true or throws. On success the properties are re-read
            // from the agent.
            if (loadDirectives(fLoader))
            {
                fProperties = fAgent.IAgent_getIndexedProperties();
            }
        }

        catch (FileNotFoundException fnf)
        {
            // A missing directives file reaches here as FileNotFoundException. Every other loading
            // failure was already turned into ClassFileTransformerShouldNotRunException inside
            // loadDirectives.
            throw new ClassFileTransformerShouldNotRunException();
        }

        // The check behavior must start only after the first load, because it reads
        // fFileToLastModTimeMap and reloads through fLoader, and both are set by then.
        registerDirectivesCheckBehavior();

        // Uses the freshly installed settings to preload the bootstrap classes named by the
        // filter. The returned list is not kept.
        initializeBootstrapClasses();

        this.fClassLoaderVerifier = this;
        
        this.fClassLoaderVerifier = this;

        // Registered with the configuration manager so the property receives its value. That value
        // is copied once into fLogSkippedClasses on the next line.
        this.fLogSkippedClassesProperty = new LogSkippedClassesEnabledConfigurationProperty(agent);
        cm.add(fLogSkippedClassesProperty, true);
        this.fLogSkippedClasses = fLogSkippedClassesProperty.isEnabled();
           
    }

    private void setupDeepInheritance()
    {
        // The property defaults to true. The flag is static on DGClass, so it affects every
        // compiler in the process, not only this transformer.
        DGClass.setDeepInheritance(this.fProperties.getBooleanProperty("introscope.autoprobe.deepinheritance.enable", true));
    }
    
    /*
     * Choose the correct directive loader, according to precendence.
     * If there are multiple loaders from the extension point, only one will get
     * used: the one with the lowest precedence value.
     */
    private IDirectiveLoader chooseLoader(IDirectiveLoader[] loaders) {
        // Scans all loaders and keeps the first one with the strictly lowest precedence, so ties
        // go to the earlier entry. Example: precedences 5, 2, 2 select index 1. An empty array
        // yields null.
        Assertion.wilyAssert(loaders!=null);
        IDirectiveLoader result = null;
        int bestPrecedence = Integer.MAX_VALUE;
        for(int i = 0; i<loaders.length; i++) {
            int precedence = loaders[i].getPrecedence();
            if(precedence<bestPrecedence) {
                result = loaders[i];
                bestPrecedence = precedence;
            }
        }
        
        return result;        
    }

    /*
     * Looks for loaders through the extension point.
     * If there are extension points available, try to load them.
     * If not, use the fallback directive loader.
     */
    private IDirectiveLoader[] getLoaderExtensions(IAgent agent, String[] directivesFiles) {
        // Extension plugins of type "directiveloader" are looked up first, but a test agent
        // ignores them.
        ExtensionAdministrator ea = agent.IAgent_getExtensionAdministrator();
        IPlugin[] plugins = ea.getAgentPluginsByType("directiveloader");
        IDirectiveLoader[] result = null;

        // A test agent may name a loader class in introscope.autoprobe.test.directivesLoaderClass.
        // Without that property, or when the class cannot be built, a NullDirectiveLoader is used
        // instead of the FallbackDirectiveLoader.
        if(agent.isTestAgent()) {
            //Only for testing, look if there is an specific directives loader defined and use it.
            String whatClassToUse = agent.IAgent_getIndexedProperties().getProperty("introscope.autoprobe.test.directivesLoaderClass");
            if(whatClassToUse == null) {
                agent.IAgent_getModuleFeedback().info("No directive loader extensions found, using the default directive loader");
                result = new IDirectiveLoader[1];
                result[0] = new NullDirectiveLoader(agent,agent.IAgent_getStringLocalizer(),
                            fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);
            } else {
                // Create an instance of the given loader class name            
                try {
                    Class c = Class.forName(whatClassToUse);
                    // The reflective constructor lookup uses the same six parameter types as
                    // kParameterTypeList. Any failure in lookup, construction or the cast is
                    // caught below.
                    Constructor cc = c.getConstructor(new Class[] {IAgent.class, IStringLocalizer.class, IResourceReader.class, String.class, String[].class, ICompilerPersonality.class });
                    Object o = cc.newInstance(new Object[] {agent, agent.IAgent_getStringLocalizer(), fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality});
                    result = new IDirectiveLoader[1];
                    result[0] = (IDirectiveLoader)o;                    
                } catch (Exception e) {
                    //Something was wrong, so log some feedback and use default loader
                    agent.IAgent_getModuleFeedback().info("Exception when creating specific classloader, using the default directive loader");
                    result = new IDirectiveLoader[1];
                    result[0] = new NullDirectiveLoader(agent,agent.IAgent_getStringLocalizer(),
                            fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);
                    
                }
            }
        } else {            
            // Each plugin gets its own localizer from its owning extension, and that extension's
            // source is passed as the String argument. This is the only path that passes a
            // non-null source.
            if(plugins!=null && plugins.length>0) {
                result = new IDirectiveLoader[plugins.length];
                try {
                    for(int i = 0; i<plugins.length; i++) {
                        IStringLocalizer localizer = plugins[i].IPlugin_getOwningExtension().IExtension_getStringLocalizer(getLocalizer());
                        String source = plugins[i].IPlugin_getOwningExtension().IExtension_getSource();
                        Object[] args = new Object [] {agent, localizer ,fResource.IResource_getResourceReader(), source, directivesFiles, fPersonality};
                        // createEntryPointClass builds the plugin's entry class with
                        // kParameterTypeList and the matching args. An exception aborts the loop,
                        // is logged, and the array is returned as it stands.
                        IDirectiveLoader loader = (IDirectiveLoader)ExtensionUtilities.createEntryPointClass(agent.IAgent_getModuleFeedback(),
                                                                        getLocalizer(), plugins[i], IDirectiveLoader.class, kParameterTypeList, args);
                        result[i] = loader;
                    }
                } catch (Exception e) {
                    agent.IAgent_getModuleFeedback().error("Exception creating directive loader");
                    agent.IAgent_getModuleFeedback().verbose(e);   
                }
            } else {            
                //If there are no extension points, use the default implementation
                agent.IAgent_getModuleFeedback().info("No directive loader extensions found, using the default directive loader");
                // With no plugins registered, the FallbackDirectiveLoader reads the configured
                // directives files directly.
                result = new IDirectiveLoader[1];
                result[0] = new FallbackDirectiveLoader(agent,agent.IAgent_getStringLocalizer(),
                        fResource.IResource_getResourceReader(), null, directivesFiles, fPersonality);            
            }
        }
        return result;
    }    

    private final IVersion getVersion()
    {
        return (fVersion);
    }


    private final IModuleFeedbackChannel getFeedback()
    {
        return (fFeedback);
    }


    private final IStringLocalizer getLocalizer()
    {
        return (fLocalizer);
    }


    private final void feedbackStartupMessage()
    {
        // Logs the localized product name with the release and build string of this version.
        getFeedback().info(getLocalizer().IStringLocalizer_getFormattedLocalizedString("FormattedProductNameAndReleaseAndBuildString",
                           getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Printable_Name"),
                           getVersion().IVersion_getReleaseAndBuildString(getLocalizer())));
    }    

    
    private String[] getDynamicDirectivesFiles(IndexedProperties properties)
    {
        // The properties argument is not read. The literal "dynamic" goes through parseFileList,
        // so the result is always one entry, made absolute against the configuration resource when
        // that resource is a file.
        String [] result = parseFileList("dynamic");
        return result;
    }

    private String[] getDirectivesFiles(IndexedProperties properties)
    {
        String [] result = null;
        // Uses the trimmed property value. A blank value is reported as an error and yields null,
        // which the constructor then rejects.
        String dInfo = properties.getTrimmedProperty("introscope.autoprobe.directivesFile");
        if (dInfo == null || dInfo.equals(""))
        {
            getFeedback().error(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Directives_Files_Not_Specified_Error"));
        }
        else
        {
            // Example: "one, two" gives "one" and "two", each then resolved against the
            // configuration resource's location when it is relative.
            result = parseFileList(dInfo);
        }        
        return result;
    }


    private final void confirmEnabled() throws ClassFileTransformerShouldNotRunException
    {
        // Defaults to false, so the transformer runs only when the property is explicitly true.
        if (!fProperties.getBooleanProperty("introscope.autoprobe.enable", false))
        {
            getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Disabled_By_User_Error", "introscope.autoprobe.enable"));
            throw new ClassFileTransformerShouldNotRunException();
        }
    }


    private final boolean shouldSkipUnnamedClasses()
    {
        // Returns the inverse of the property: unnamed classes are skipped unless
        // processUnnamedClasses is true, in which case an info message is logged.
        if (fProperties.getBooleanProperty("introscope.autoprobe.processUnnamedClasses", false))
        {
            getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Process_Unnamed_Classes"));
            return (false);
        }

        return (true);
    }


    private final String loadUnnamedClassPlaceholder()
    {
        return (getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Unnamed_Class_Placeholder"));
    }


    private final ICompilerLog createLog(IAgent agent)
    {
    	// In validate mode no log is created at all and fLog becomes null.
    	if(AInstrumentationHelper.isValidate()) {
    		return null;
    	}
    	
        // A missing log file name is not fatal. A NullCompilerLog absorbs all logging instead.
        String logFileName = getLogFileName();
        if (logFileName == null)
        {
            return (new NullCompilerLog());
        }

        String logFileLocation = null;
        try
        {
            IResourceWriter writer = fResource.IResource_getResourceWriter();
            boolean enableLogFileAutoNaming = agent.IAgent_isLogFileAutoNamingEnabled();
                    
            // baseLogFileName keeps the location without any unique timestamp, while
            // logFileLocation may receive one below. DGCompilerLog is given both values.
            String baseLogFileName = logFileName;
            baseLogFileName = writer.IResourceWriter_getResourceLocation(baseLogFileName);
            
            logFileLocation = writer.IResourceWriter_getResourceLocation(logFileName);
            // With auto naming on, a unique timestamp is added to the file name. If that fails,
            // the warning is logged and the plain location is used.
            if (enableLogFileAutoNaming && (logFileLocation !=null)) 
            {
                try 
                {
                    logFileLocation = LogFileUtilities.appendUniqueTimestampToLogFileName(logFileLocation);
                } 
                catch (IOException ioe) 
                {
                    getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_File_Unable_To_Append_Unique_Timestamp_To_Log_File",
                                                                                                   ioe.getMessage(),
                                                                                                   logFileLocation));                    
                }
            }

            // Let's create a relative file resource to this one.
            IResource logResource = FileBasedResource.getRelativeResource(logFileLocation,fResource);
            // Parent directories of the log path are created before the output stream is opened.
            LogFileUtilities.ensureLogFilePath(logResource.IResource_getLocation());

            OutputStream resource = writer.IResourceWriter_getResource(logResource.IResource_getLocation());
            
            // Create a synchronized log
            final DGCompilerLog synchLog = new DGCompilerLog(logFileLocation, baseLogFileName, resource, logResource.IResource_getLocation() /* resolved log name */, 
                                                       getLocalizer().IStringLocalizer_getLocalizedString("Introscope_AutoProbe_Long_Name"), getLocalizer(), getFeedback());
            
            // Create an asynchronous log wrapper for this log to provide an asynchronous interface for the caller.
            ICompilerLog asynchLog = new AsynchCompilerLogWrapper(synchLog, agent.IAgent_getSharedAsyncQueue());
            asynchLog.ICompilerLog_logHeader(getLocalizer().IStringLocalizer_getLocalizedString("Long_Copyright"),
                    getVersion().IVersion_getReleaseAndBuildString(getLocalizer()),
                    DGVersion.getVersionString());

            if (enableLogFileAutoNaming)
            {
                // Name-change listeners can only be added once a server connection exists. execute
                // returns false while it is not connected and true after both listeners are added
                // to the synchronous log.
                new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Check Connection for setup AutoProbe log negotiated name listener")
                {
                    protected boolean execute()
                    {
                        final IsengardServerConnectionManager m = fAgent.IAgent_getIsengardServerConnection();
                        if(m != null && m.getConnectedServer() != null && m.getConnectedServer().isConnected()) {
                            fAgent.IAgent_addNameChangeListener(synchLog);
                            fAgent.IAgent_addNegotiatedNameChangeListener(synchLog);
                            return true;
                        }
                        return false;
                    }
                };
            }

            getFeedback().info(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_File_Opened" , logFileLocation));
            // The collection wraps the async log so that addCompilerLog can attach more delegates
            // later.
            CompilerLogCollection finalLog = new CompilerLogCollection(asynchLog);
            // The file has already been opened and its header queued even when the logging
            // property equals "null". In that case the caller still gets a NullCompilerLog.
            if(fLogConfigurationProperty!=null && fLogConfigurationProperty.equals("null")) {
                return new NullCompilerLog();
            } else {
                return finalLog;
            }
        }
        catch (ALocalizableException ale)
        {
            // Reports the resolved location when it is known, and otherwise the configured name.
            // Either failure leads to the NullCompilerLog returned at the end.
            String location = logFileLocation == null ? logFileName : logFileLocation;
            String message = ale.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
            getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_Creation_Failure_Reason_Attached", location, message));
        }
        catch (Throwable t)
        {
            String location = logFileLocation == null ? logFileName : logFileLocation;
            getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Log_Creation_Failure_Reason_Attached", location, t.getMessage()));
            getFeedback().debug(t);
        }

        return (new NullCompilerLog());
    }


    private String getLogFileName()
    {
        // The name is trimmed. A missing or blank value is warned about and yields null.
        String logFileName = fProperties.getTrimmedProperty("introscope.autoprobe.logfile");
        if (logFileName == null || logFileName.equals(""))
        {
            getFeedback().warn(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Log_File_Not_Specified_Error"));
        }
        else
        {
            return (logFileName);
        }

        return (null);
    }


    private final synchronized boolean loadDirectives(IDirectiveLoader loader) throws ClassFileTransformerShouldNotRunException, FileNotFoundException
    {
        // Loads the static and dynamic directives into new settings and installs them. A rejected
        // update throws instead of returning false, so a caller sees either true or an exception.
        boolean result = false;
        DGCompilerSettings newSettings = loadDirectives(loader, false, fLog);
        if(setCompilerSettings(newSettings)) {
            result = true;
        } else {
            throw new ClassFileTransformerShouldNotRunException();
        }

        return result;
    }
    
    /*
     * Load directives onto compiler settings using a loader.
     * @param loader the loader used to load directives
     * @param onlyStatic if true, only static directives will be loaded; dynamic directives will be ignored
     * @param log the logger used to log any info 
     * @throws ClassFileTransformerShouldNotRunException if it encounters any errors while loading the directives
     */
    private final synchronized DGCompilerSettings loadDirectives(IDirectiveLoader loader, boolean onlyStatic, ICompilerLog log) throws ClassFileTransformerShouldNotRunException, FileNotFoundException
    {
        // When the loader is null, nothing is loaded and null is returned.
        DGCompilerSettings compilerSettings = null;
        
        if(loader!=null) {
            try
            {
                // load required directives
                DirectivesFile requiredDirectives = getRequiredDirectivesFile();
    
                // load all the directives
                DirectivesFileList directives = new DirectivesFileList(getFeedback(), log, getLocalizer(), fPersonality);
                // The required directives are fetched first, so a missing required file fails
                // before the loader reads anything. The loader then fills the list.
                loader.loadDirectives(directives);
                
                // generate lastModifiedTimeMap for static files
                generateFileToLastModTimeMap(directives);
                                
                // add required directive
                directives.add(requiredDirectives);
    
                // The timestamp map has already been rebuilt from the loader's files only, before
                // the required and dynamic entries are added, so those extra entries are never
                // watched. Dynamic directives are skipped when onlyStatic is true, as in
                // getStaticGroups.
                if (!onlyStatic)
                {
                    // add dynamic directives for on-the-fly modifications
                    try
                    {
                        addDynamicDirectives(directives);
                    }
                    catch (DirectivesException de)
                    {
                        // This is not a fatal exception: loading goes on without the dynamic directives
                        getFeedback().warn("Cannot load permanent dynamic instrumentation");
                    }
                }
    
                
                // apply the collected directives to the CompilerSettings
                CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getFeedback(), log, getLocalizer(), fPersonality);
                // Every collected file, whether static, required or dynamic, is applied to the
                // builder in list order. The instrumentation version string is set before
                // generateSettings, as the existing comment requires.
                directives.applyToSettings(builder, log);
                
                // always set the instrumentation version before generating the settings
                builder.setInstrumentationInfo(getVersion().IVersion_getReleaseAndBuildString(getLocalizer()));
                compilerSettings = builder.generateSettings(log);
                                
            }
    
            catch (InvalidResourceException ire)
            {
                // the message is a localizable message
                String message = ire.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
                // Each failure is reported through feedback and turned into
                // ClassFileTransformerShouldNotRunException, except FileNotFoundException, which
                // is rethrown unchanged so the constructor can tell it apart.
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error", message));
                throw new ClassFileTransformerShouldNotRunException();
            }
    
            catch (FileNotFoundException fnf)
            {
                // this extends IOException, so it must come before the IOException catch
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error", fnf.getMessage()));
                getFeedback().debug(fnf);
                throw fnf;
            }
            
            catch (IOException ioe)
            {
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Directives_Files_Loading_Error", ioe.getMessage()));
                throw new ClassFileTransformerShouldNotRunException();
            }
    
            catch (DGParserException dgpe)
            {
                // the message is a localizable message
                String message = dgpe.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
                // The numeric prefix marks which catch wrote the invalid-settings entry: 1 for
                // parser errors, 2 for directive errors, and 3 for both validation and other
                // localizable errors.
                log.ICompilerLog_logInvalidSettings("1 " + message);
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
                throw new ClassFileTransformerShouldNotRunException();
            }
    
            catch (DirectivesException de)
            {
                String message = de.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
                log.ICompilerLog_logInvalidSettings("2 " + message);
                String msg = getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message);
                getFeedback().error(msg);
                getFeedback().debug(msg, de);
                throw new ClassFileTransformerShouldNotRunException();
            }
            
            catch (ValidationException ve) {
                // the message is a localizable message
                String message = ve.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
                log.ICompilerLog_logInvalidSettings("3 " + message);
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
                throw new ClassFileTransformerShouldNotRunException();
            } catch (ALocalizableException e) {
                // the message is a localizable message
                String message = e.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
                log.ICompilerLog_logInvalidSettings("3 " + message);
                getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Invalid_Directives_Error", message));
                throw new ClassFileTransformerShouldNotRunException();
            }
            
            
        }
        
        return compilerSettings;
    }
    
    private void addDynamicDirectives(final DirectivesFileList directives) throws ALocalizableException, IOException {
        // No service means no dynamic directives. Each location or file the service reports is
        // appended to the same list through the callback.
        if(fDynamicDirectivesService!=null) {
            DynamicInstrumentationResult dynResult = fDynamicDirectivesService.addDynamicDirectiveCollection(
                    getDynamicInstrumentationService(), fPersonality.getClassSchemaPolicy(),
                    new IDynamicDirectivesServiceCallback() {
                        public void addToCollection(String directiveLocationOrFile) throws ALocalizableException, IOException {
                            directives.add(directiveLocationOrFile);
                        }

                        public Collection getCollection() {
                            return directives;
                        }
                    }, fFeedback);
            // An error result is logged but not thrown, so the static directives still load
            // without the dynamic ones.
            if(dynResult.isError()) {
                getFeedback().error(dynResult.getException().getLocalizedMessage());
            }

        }
    }
    
    private void exportDynamicDirectiveFiles(IExportDirectiveCallback callback) throws ALocalizableException, IOException, ValidationException {
        // Builds a separate list that holds only the dynamic directives, so exporting never
        // touches the installed settings or the timestamp map.
        DirectivesFileList directivesList = new DirectivesFileList(getFeedback(), fLog, getLocalizer(), fPersonality);
        addDynamicDirectives(directivesList);
        // Walks every directive of every dynamic file and hands each exportable one to the
        // callback. Directives of other types are ignored.
        DirectivesFile[] file = (DirectivesFile[])directivesList.toArray(new DirectivesFile[0]);
        for(int i = 0; i<file.length; i++) {
            Iterator directives = file[i].getDirectives();
            while(directives.hasNext()) {
                IDirective directive = (IDirective)directives.next();
                if(directive instanceof IExportableDirective) {
                    ((IExportableDirective)directive).IExportableDirective_export(callback);    
                }
            }
        }
    }

    private DirectivesFile getRequiredDirectivesFile() throws DGParserException, IOException, ClassFileTransformerShouldNotRunException {
        // The required directives come from the internal loader. A null result is fatal because
        // settings cannot be built without them.
        DirectivesFile requiredDirectives = InternalDirectivesLoader.loadRequiredDirectives(fPersonality);
        if (requiredDirectives == null)
        {
            getFeedback().error(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Required_Directives_File_Does_Not_Exist_Error"));
            throw new ClassFileTransformerShouldNotRunException();
        }
        return requiredDirectives;
    }
    
    private void generateFileToLastModTimeMap(DirectivesFileList directives) {
        // Only existing files get entries. A file missing at load time is never watched, so the
        // heartbeat does not notice it appearing later.
        String[] directiveFileNameList = getFileNames(directives);
        fFileToLastModTimeMap = new HashMap();
        for (int i=0; i<directiveFileNameList.length; i++)
        {
            File f = new File(directiveFileNameList[i]);
            if (f.exists())
            {
                long ts = f.lastModified();
                fFeedback.debug("Put File::Timestamp into map: " + f + "::" + ts);
                fFileToLastModTimeMap.put(f, new Long(ts));
            }
        }     
        
        // Folders are taken from fLoader, not from the list. An entry is kept only when it exists
        // and is a directory, so adding or removing a file inside such a folder is seen through
        // the folder's own timestamp.
        String[] directiveFolderNameList = this.fLoader.getDirectiveFiles();
        for (int i=0; i<directiveFolderNameList.length; i++)
        {
            File f = new File(directiveFolderNameList[i]);
            if (f.exists() && f.isDirectory())
            {
                long ts = f.lastModified();
                fFeedback.debug("Put Folder::Timestamp into map: " + f + "::" + ts);
                fFileToLastModTimeMap.put(f, new Long(ts));
            }
        }            
    }

    private String[] getFileNames(DirectivesFileList directivesFileList)
    {
        // A HashSet removes duplicates, for example a file named both directly and inside a list
        // file. The order of the returned array is therefore unspecified.
        HashSet fileNames = new HashSet();
        Iterator iterator =  directivesFileList.iterator();
        while (iterator.hasNext()) 
        {
            Object o = iterator.next();
            // A list file contributes its own location, so edits to the list are watched, and also
            // the name of every file it contains.
            if (o instanceof DirectivesListFile)
            {
               DirectivesListFile dlf = (DirectivesListFile)o;
               String name = dlf.getLocation();
               String directiveFileListName = name;
               fileNames.add(name);
               fFeedback.debug("load directives: found directives list file = " + name);
               Iterator iterator2 = dlf.getDirectiveFiles(); 
               while (iterator2.hasNext())
               {
                  DirectivesFile curFile = (DirectivesFile) iterator2.next();
                  name = curFile.getName(); 
                  fileNames.add(name);
                  fFeedback.debug("load directives: found directives file = " + name + " specified in directives list file " + directiveFileListName);
               }
            }
            else if (o instanceof DirectivesFile)
            {
               DirectivesFile curFile = (DirectivesFile) o;
               String name = curFile.getName(); 
               fileNames.add(name);
               fFeedback.debug("load directives: found directives file = " + name);
            }
            else
            {
               fFeedback.debug("load directives: found unexpected directives element = " + o);
            }
        }   
        
        String [] names = (String [])fileNames.toArray(new String[0]);
         
        return names;
    }

    private final String [] parseFileList(String list)
    {
        List files = new ArrayList();
        // StringTokenizer merges consecutive separators, so "a,,b" yields "a" and "b". A blank
        // token such as in "a, ,b" survives as an empty string after trim.
        StringTokenizer t = new StringTokenizer(list, kListSeparator);
        while (t.hasMoreTokens())
        {
            String name = t.nextToken();
            name = name.trim();
            files.add(name);
        }

        String [] result = new String[files.size()];
        files.toArray(result);

        // Paths are made absolute in place before the array is returned.
        makePaths(result, fResource);

        return result;
    }

    private void makePaths(String [] relativePaths, IResource resource)
    {
        // For each relative path, combine it with the absolute path to form a real
        // file path.

        if (resource.IResource_isFileResource())
        {
            // Only relative entries are rewritten, each to the location of a resource relative to
            // the configuration resource. A non-file resource leaves every entry unchanged.
            for (int i=0; i<relativePaths.length; i++)
            {
                File pathFile = new File(relativePaths[i]);
                if (!pathFile.isAbsolute())
                {
                    IResource newResource = FileBasedResource.getRelativeResource(relativePaths[i], resource);
                    String newPath = newResource.IResource_getLocation();
                    relativePaths[i] = newPath;
                }
            }
        }
    }


    /**
     * Reloads the agent profile properties from the agent configuration resource.
     *
     * @return the freshly loaded properties
     * @throws IllegalStateException if something bad happens while loading the property file
     *         (like the file not being found, no file being set, etc)
     */
    private IndexedProperties  loadProfilePropertiesFromPropertyFile() throws IllegalStateException
    {
        // Called only from testAndSetDirectivesList after it confirmed that fAgentPropFile is
        // non-null. The timestamp is recorded before reading, so a failed read is not retried
        // until the file changes again.
        if (fResource != null)
        {
            IndexedProperties candidateProperties = null;
            try
            {
                candidateProperties = new IndexedProperties();
                fAgentPropFileLastModTime = fAgentPropFile.lastModified();
                // I/O and runtime failures are logged and rethrown as IllegalStateException.
                // Nothing in the heartbeat catches that exception.
                candidateProperties.load(fResource.IResource_getContents());
                return candidateProperties;
            }
            catch (IOException ioe)
            {
                 getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Agent_Profile_Loading_Error", ioe.toString()));
                 getFeedback().verbose(ioe);
                 throw new IllegalStateException(ioe.getMessage());
            }
            catch (RuntimeException re)
            {
                getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Agent_Profile_Loading_Error", re.toString()));
                getFeedback().verbose(re);
                throw new IllegalStateException(re.getMessage());
            }
        }
        else
        {
            throw new IllegalStateException("there is no Agent property file to load from");
        }
    }


    // <p> 
    //     Called when a class file is loaded, passing in the bytes
    //	   that represent the class.  If the class is not skipped by
    //	   the filters, a class compiler is called and its result,
    //	   the bytes for the modified class, is returned.
    // </p> 
    //
    // @return
    //	   The instrumented bytes returned by the compiler, or null
    //	   if the class is skipped.
    public final byte[] transform(final boolean classLoaderIsAvailable,
                                  final ClassLoader loader,
                                  String className,
                                  final Class classBeingRedefined,
                                  final ProtectionDomain protectionDomain,
                                  final byte[] classBytes) throws IllegalClassFormatException
    {
        // The class being redefined, its loader and the redefinition delegate are stored in
        // thread-local slots before any filtering, so the compiler can reach them during
        // compileOneClass.
        ThreadLocalClassHelper.setInstrumentedClass(classBeingRedefined, loader);
        ThreadLocalClassHelper.setInstrumentationHelper(getClassRedefinitionDelegate());
        
        byte[] result = null;  // Return the original by default.

        // The filters run in order: bootstrap or agent loader, then a null name, then the
        // directives filter. Any match returns null without compiling.
        if(filterBootstrap(classLoaderIsAvailable, loader, className)) {
            if(this.fLogSkippedClasses) {
                // Skipped bootstrap classes are logged only when the skipped-classes property was
                // on at startup.
                fLog.ICompilerLog_logSkippedBootstrapClass(className);
            }
            return null;
        }        
        
        if(className == null) {
            // A null name is either skipped or replaced by the localized placeholder, so the
            // compiler always receives a non-null name.
            if(filterUnnamedClasses(className)) return null;
            className = this.fUnnamedClassPlaceholder;
        } else if(filterCompilerSettingFilter(className)) {
            // filterCompilerSettingFilter has already logged the skip when dynamic instrumentation
            // logging is on, so with both switches on the same class is logged twice.
            if(this.fLogSkippedClasses) {
                fLog.ICompilerLog_logSkippedClass(className);
            }
            return null;
        }
                
        fLog.ICompilerLog_logClassTraced(className);
        // A new class compiler is built on every call from the settings current at that moment.
        // Settings installed afterwards affect only later classes.
        IClassCompiler compiler = fPersonality.newClassCompiler(getCompilerSettings(), fLog);        
        
        result = transform(className, classBytes, compiler);
        
        ThreadLocalClassHelper.unsetInstrumentedClass();

        return (result);
    }

    
    private boolean filterCompilerSettingFilter(String className) { 
        // Asks the current settings' filter whether the name is excluded by the directives. A
        // skipped class is logged only when dynamic instrumentation logging is enabled.
        if(getCompilerSettings().getFilter().shouldSkip(className)) {
            if(fLog.ICompilerLog_isLogDynamicInstrEnabled()) {
                fLog.ICompilerLog_logSkippedClass(className);
            }
            return true;
        }
        return false;
    }

    private boolean filterUnnamedClasses(String className) {
        // When unnamed classes are processed, this returns false and the caller substitutes the
        // placeholder name.
        if (fSkipUnnamedClasses) {
            if(fLog.ICompilerLog_isLogDynamicInstrEnabled()) {
                CompilerLogDetails.logImmediately(fLog, "<Empty class name>", null, "Skipping class with null name", 524488);
            }
            return true;
        }
        return false;
    }

    public void setAgentClassLoader(final ClassLoader agentClassLoader) {
        // Once set, classes defined by this loader are skipped in the same way as bootstrap
        // classes.
        this.fAgentClassLoader = agentClassLoader;
    }
    
    private boolean filterBootstrap(final boolean classLoaderIsAvailable, final ClassLoader loader, final String className) {

         // Skips a class only when a loader was supplied and is either null, which means the
         // bootstrap loader, or the agent's own loader. When classLoaderIsAvailable is false,
         // nothing is skipped here.
         if (classLoaderIsAvailable && (loader == null || (fAgentClassLoader != null && fAgentClassLoader == loader))) {            
             if(fLog.ICompilerLog_isLogDynamicInstrEnabled()) {
                 CompilerLogDetails.logImmediately(fLog, className, null, "Skipping bootstrap class", 524488);
             }
             return true;
         } 
         return false;
             
         
     }

    public final byte [] transform(final String className, final byte [] classBytes, IClassCompiler compiler) {
        try
        {
            // The compiler returns the rewritten bytes. Every failure below is logged both to the
            // compiler log and to feedback and ends in a null result, the same as a skip.
            return (compiler.compileOneClass(className, classBytes));
        }

        catch (DGClassLoadingException dgcle)
        {
            logException(className, dgcle);
            String message = dgcle.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
            getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error", className, message));
        }

        catch (DGClassException dgce)
        {
            logException(className, dgce);
            String message = dgce.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer());
            getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error", className, message));
        }
        catch (ThreadDeath td) {
            // ThreadDeath is rethrown so that stopping the thread is not swallowed by the
            // catch-all below.
            throw td;
        } 
        
        catch (Throwable t) {
            logException(className, t);
            getFeedback().error(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Auto_Probe_Exception_While_Instrumenting_Error", className, t.getMessage()));
            getFeedback().error(t);
        }

        return (null);
    }
    
    public byte[] transform(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback) throws IllegalClassFormatException {
        // filter out the classes we wish to skip using what is specified in the directives and avoid instrumenting them
        if (getCompilerSettings().getFilter().shouldSkip(modeledClass) ||
            getCompilerSettings().getFilter().shouldSkip(modeledMethod) ||
        	getCompilerSettings().getFilter().shouldSkip(modeledClass, modeledMethod)) {
            fLog.ICompilerLog_logSkippedMethod(modeledClass.getClassName(), modeledMethod.getMethodName());            
            return null;
        }
        
        // A method compiler is built per call with the caller's context callback, and the shared
        // settings cache is passed to compileOneMethod.
        IMethodCompiler compiler = fPersonality.newMethodCompiler(getCompilerSettings(), fLog, getFeedback(), getLocalizer(), contextCallback);
        return compiler.compileOneMethod(modeledClass, modeledMethod, fMethodCompilerSettingsCache, methodBytes);
    }

    private final void logException(final String className, final Throwable t)
    {
        fLog.ICompilerLog_logException(className, t);
    }

  
    private void registerDirectivesCheckBehavior() {
        if (fHeartbeat != null) {            
                // The behavior runs every 60000 ms, once per minute, on the configuration
                // heartbeat.
                long period = 60000L;
                //run the directives check behavior every minute (1*60*1000 ms)
                fDirCheckRegisteredBehavior = fHeartbeat.addBehavior(fDirCheckBehavior, kDirectivesCheckBehaviorName, true, period, false);
            getFeedback().debug("AutoProbeTransformer: registered directives check behavior");
        }
    }

    public ICompilerLog getCompilerLog()
    {
        return fLog;
    }
    
    public DGCompilerSettings getCompilerSettings() {
        return this.fCompilerSettings;
    }


    public synchronized boolean setDGCompilerSettings(final DGCompilerSettings oldSettings, final DGCompilerSettings newSettings) {

       // Compare-and-set by identity: the caller passes the settings it read earlier. If another
       // thread has installed different settings since then, nothing changes and false is
       // returned.
       if (oldSettings == this.fCompilerSettings) {
           setCompilerSettings(newSettings);
           return true;
       } else {
           getFeedback().warn(sModule, "While trying to update compiler settings, the agent detected that the settings have changed.");
       }
       return false;
    }


    /**
     * Sets the Instrumentation instance passed by the Java VM.
     *
     * @param instrumentation : A Java VM supplied instrumentation instance this Agent will make use of for
     *                          class instrumentation.
     */
    public void setInstrumentation(final Object instrumentation, OnInstrumentationAcceptedCallback callback)
    {
        // Outside OSGi, all extensions are loaded here with the VM instrumentation object. Inside
        // OSGi, no extensions load and bt stays null.
        if(!PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
            AutoProbeExtensionLoader pbExtLoader = new AutoProbeExtensionLoader(fAgent, this, instrumentation);
            List loadedPlugins = pbExtLoader.loadAllExtensions();
            Iterator i = loadedPlugins.iterator();
            while(i.hasNext()) {
                Object plugin = i.next();
                // When several extensions are bootstrap transformers, the last one in the list is
                // kept.
                if(plugin!=null && (plugin instanceof IBootstrapTransformer)) {
                    bt = (IBootstrapTransformer)plugin;
                }
            }    
        }
        

        // The callback is told that this transformer accepted the instrumentation instance, but
        // only after the extensions are loaded.
        if (callback != null)
        {
            callback.onInstrumentationAccepted(this);
        }
    }


    /**
     * Updates the DGCompilerSettings object for use with the existing tracers,
     * and must be synchronized so we don't get partial updates in corner-cases.
     *
     * @param compilerSettings the new settings
     * @return false if the new settings were rejected
     */
    private synchronized boolean setCompilerSettings(DGCompilerSettings compilerSettings)
    {
        // we update the compiler settings only if the new ones are valid
        if (fCompilerSettings != null)
        {
            // The first settings are installed without validation. Later settings are checked
            // against the current ones, and the validation may return an adjusted object that is
            // then installed.
            try
            {
                // perform the validation by comparing the new settings with the previous ones
                compilerSettings = compilerSettings.validateReloadedSettings(getFeedback(), getLocalizer(), fCompilerSettings);
            }
            catch (UnsupportedDGCompilerSettingModificationException e)
            {
                // An unsupported modification keeps the current settings and returns false, which
                // loadDirectives turns into ClassFileTransformerShouldNotRunException.
                getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Illegal_Directive_Refresh_Info"));
                // make sure we do not modify the compiler settings
                compilerSettings = fCompilerSettings;
                return false;
            }
        }
        
        // update the Compiler settings
        fCompilerSettings = compilerSettings;
        // Cached method-spanning results were derived from the old settings, so they are dropped
        // when new settings are installed.
        fMethodCompilerSettingsCache.getMethodSpanningCache().invalidateMethodSpanningCache();
        getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString("Auto_Probe_Directives_Reloaded"));
        return true;
    }

    public void addCompilerLog(ICompilerLog additionalLog) {
        fFeedback.info("Trying to add additional compiler log: " + additionalLog.getClass().getName());
        
        // Extra logs can be attached only when fLog is a CompilerLogCollection, which excludes the
        // null and NullCompilerLog cases from createLog.
        if(fLog!=null && (fLog instanceof CompilerLogCollection)) {
            // Create an asynchronous log wrapper for this log to provide an asynchronous interface for the caller.
            try {            
                AsynchExecutionQueue databaseLogQueue; 

                // Each added log gets its own new execution queue and thread, so a slow log does
                // not delay the shared queue used by the main log.
                databaseLogQueue = new AsynchExecutionQueue("Database Log Thread", getFeedback(), getLocalizer(), fAgent.IAgent_getAgentThreadFactory(), true);
                AsynchCompilerLogWrapper wrapper = new AsynchCompilerLogWrapper(additionalLog, databaseLogQueue);    
                ((CompilerLogCollection)fLog).addDelegate(wrapper);
                fFeedback.info("Additional compiler log " + additionalLog.getClass().getName() + " added");
            } catch (Exception e) {
                this.getFeedback().error(e);
                fFeedback.error("Error trying to add additional compiler log: ", e);
                
            }            
        } else {
            fFeedback.warn("Cannot add additional compiler log: " + additionalLog.getClass().getName());
        }        
    }

    // Dynamic Instrumentation methods

    public synchronized void setClassRedefinitionDelegate(IClassRedefinitionDelegate instrumentationDelegate) 
    {
        // The first delegate wins. Later calls only log a warning and leave the field unchanged.
        if(fClassRedefinitionDelegate==null) {
            this.fClassRedefinitionDelegate = instrumentationDelegate;
        } else {
            fFeedback.warn("Trying to add Dynamic Instumentation Delegate when it is already present");
        }
    }

    public boolean redefineClassTree(final IClassName className, final IClassRedefinitionCallback callback) {
        // redefineClassTree and redefineClass share one implementation and differ only in whether
        // the delegate redefines the class tree or the single class.
        return redefineClass(className, callback, true);
    }
    
    public boolean redefineClass(final IClassName className, final IClassRedefinitionCallback callback) {
        return redefineClass(className, callback, false);
    }
    
    private boolean redefineClass(final IClassName className, final IClassRedefinitionCallback callback, final boolean isTree) {
        boolean result = false;
        if (fClassRedefinitionDelegate != null)
        {
             // The delegate is placed in the thread-local slot for this thread while the
             // directives reload and the redefinition run, and the slot is cleared to null
             // afterwards.
             ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);
             try {
                 // Directives are reloaded before every redefinition, so the redefined bytes
                 // reflect the files as they are now.
                 result = loadDirectives(fLoader);
                 if(result) {
                         try {
                             if (isTree)
                             {
                                 result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineTree(className, callback);
                             }
                             else
                             {
                                 result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefine(className, callback);
                             }
                         } catch (UnsupportedOperationException e) {
                             // if we do not support redefinition we just pretend it was all OK
                             result = true;
                         }
                         catch (Throwable t) {
                             getFeedback().error(new StringBuffer().append("Unable to redefine class ").append(className).toString());
                             getFeedback().trace(new Module("AutoProbeTransformer") , new StringBuffer().append("Unable to redefine class ").append(className).toString(), t);
                             result = false;
                         }
                }
             } catch (java.io.FileNotFoundException e) {
                 getFeedback().error(new StringBuffer().append("Unable to redefine class ").append(className).toString());
                 getFeedback().trace(new Module("AutoProbeTransformer") , new StringBuffer().append("Unable to redefine class ").append(className).toString(), e);
                 result = false;   
             } catch (ClassFileTransformerShouldNotRunException e) {
                 getFeedback().error("Unable to apply Class Redefintion");
                 getFeedback().trace(new Module("AutoProbeTransformer") , "Unable to apply Class Redefintion", e);
                 result = false;
             }
             ThreadLocalClassHelper.setInstrumentationHelper(null);
        } else {
            getFeedback().info("Class Redefinition delegate is null");
        }
        // After a successful redefinition, the log is asked to flush so the new entries appear
        // promptly.
        if(result) {
            fLog.ICompilerLog_suggestFlush();
        }
        return result;
    }
    
    public void setDynamicDirectivesService(IDynamicDirectivesService service) {
        try {
            // Dynamic directives are exported to a service that can receive them. Export reads
            // fDynamicDirectivesService, which still holds the previous service at this point, and
            // for the constructor's first call that is null, so the export list is empty. Any
            // failure only prints a stack trace.
            if(service instanceof IExportDirectiveCallback) {
                exportDynamicDirectiveFiles((IExportDirectiveCallback)service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.fDynamicDirectivesService = service;
    }
    
    public IDynamicInstrumentationService getDynamicInstrumentationService() {
        return this.fDynamicInstrumentationService;
    }
    
    public void setDynamicInstrumentationService(IDynamicInstrumentationService service) {
        this.fDynamicInstrumentationService = service;
    }
        
    
    public boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchInterval, int batchAmount) {
        // Delegates to the three-argument form with the no-op callback.
        return IClassRedefinitionDelegate_redefineAsynchronously(batchInterval, batchAmount, kEmptyCallback);
    }
    

    public boolean IClassRedefinitionDelegate_redefineAsynchronously(final int batchInterval, final int batchAmount, final IClassRedefinitionCallback callback) {
        boolean result = false;
        if (fClassRedefinitionDelegate != null)
        {
             try {
                 result = loadDirectives(fLoader);
                 if(result) {
                   try {
                       // Both values must be positive to redefine in batches. Otherwise all
                       // classes are redefined asynchronously in one pass with a null argument.
                       if(batchInterval > 0 && batchAmount > 0) {
                           result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAllAsynchronously(batchInterval, batchAmount);
                       } else { 
                           result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAllAsynchronously(null);
                       }
                   } catch (Throwable t) {
                       getFeedback().error(new StringBuffer().append("Unable to apply Dynamic Instrumentation for all class ").toString());
                       t.printStackTrace();
                       result = false;
                   }
                }
             } catch (java.io.FileNotFoundException e) {
                getFeedback().error("Unable to apply Dynamic Instrumentation"); 
                fFeedback.error(e);
                result = false;   
             } catch (ClassFileTransformerShouldNotRunException e) {
                 getFeedback().error("Unable to apply Dynamic Instrumentation");
                 fFeedback.error(e);
                result = false;
             }
        } else {
            getFeedback().info("Dynamic Instrumentation delegate is null");
        }
        if(result) {
            fLog.ICompilerLog_suggestFlush();
        }
        return result;
    }    
    
    public boolean redefineAll() {
        // Delegates with the no-op callback.
        return redefineAll(kEmptyCallback); 
    }
    
    
    public boolean redefineAll(final IClassRedefinitionCallback callback) {
        boolean result = false;
        if (fClassRedefinitionDelegate != null)
        {
            // Same sequence as redefineClass: set the thread-local delegate, reload the
            // directives, redefine every class, clear the slot, and flush the log on success.
            ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);
            try {
                result = loadDirectives(fLoader);
                if(result) {
                    try {
                        result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAll(callback);
                    } catch (Throwable t) {
                        getFeedback().error(new StringBuffer().append("Unable to apply Dynamic Instrumentation for all class ").toString());
                        t.printStackTrace();
                        result = false;
                    }
                }
             } catch (java.io.FileNotFoundException e) {
                getFeedback().error("Unable to apply Dynamic Instrumentation"); 
                fFeedback.error(e);
                result = false;   
             } catch (ClassFileTransformerShouldNotRunException e) {
                 getFeedback().error("Unable to apply Dynamic Instrumentation");
                 fFeedback.error(e);
                result = false;
             }
             ThreadLocalClassHelper.setInstrumentationHelper(null);

        } else {
            getFeedback().info("Dynamic Instrumentation delegate is null");
        }
        if(result) {
            fLog.ICompilerLog_suggestFlush();
        }
        return result;
    }
    
    public boolean redefineGroup(final IRedefinitionCallback completionCallback, final String group, final IClassRedefinitionCallback callback) {
        boolean result = false;
        if (fClassRedefinitionDelegate != null)
        {
             ThreadLocalClassHelper.setInstrumentationHelper(fClassRedefinitionDelegate);
             try {
                 result = loadDirectives(fLoader);
                 if(result) {
                   try {
                       // The group is looked up in the freshly reloaded settings. An unknown group
                       // name returns false without redefining anything.
                       final TracerGroup tracerGroup = getCompilerSettings().getTracerGroup(group);
                       if(tracerGroup!=null) {
                           // The repository computes its class set on the first call and caches it
                           // in filteredClasses, so later calls return the same array.
                           IClassRedefinitionDelegate.IRedefinedClassRepository rep = new IClassRedefinitionDelegate.IRedefinedClassRepository() {
                               Class[] filteredClasses;
                               
                               public Class[] getAllClassInVM() {
                                   if (filteredClasses == null) {
                                       Set target = new HashSet();
                                       Class [] classes = fClassRedefinitionDelegate.getRedefinableClassRepository().getAllClassInVM();
                                       for(int i = 0; i<classes.length; i++) {
                                           Class c = classes[i];
                                           try {
                                               // A class whose name matches the group's matcher is
                                               // added together with every class assignable to it.
                                               // Example: when the matcher matches Base and the VM
                                               // holds Base, Sub extends Base and Other, the result
                                               // is Base and Sub. A name that is not a valid class
                                               // name is skipped.
                                               if(tracerGroup.getClassMatcher().IClassMatcher_matches(ClassName.getClassName(c.getName()))) {
                                                   target.add(c);
                                                   for(int j = 0; j<classes.length; j++) {
                                                       if(c.isAssignableFrom(classes[j])) {
                                                           target.add(classes[j]);
                                                       }
                                                   }
                                               }
                                               
                                           } catch (InvalidClassNameException e) {
                                               //Do nothing
                                           }
                                       }
                                       // target now has the classes we want to operate on.
                                       filteredClasses = (Class[])target.toArray(new Class[0]);
                                   }
                                   return filteredClasses;
                               }
                                                                
                           };                           
                           // The redefinition runs asynchronously over only the filtered classes.
                           // The completion callback is passed through to the delegate.
                           result = fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAllAsynchronously(completionCallback, rep, callback);                           
                       } else {
                           getFeedback().error(new StringBuffer().append("Cannot find tracer group ").append(group).toString());
                           result = false;
                       }
                   } catch (Throwable t) {
                       getFeedback().error(new StringBuffer().append("Unable to apply Dynamic Instrumentation for all class ").toString());
                       t.printStackTrace();
                       result = false;
                   }
                }
             } catch (java.io.FileNotFoundException e) {
                getFeedback().error("Unable to apply Dynamic Instrumentation"); 
                fFeedback.error(e);
                result = false;   
             } catch (ClassFileTransformerShouldNotRunException e) {
                 getFeedback().error("Unable to apply Dynamic Instrumentation");
                 fFeedback.error(e);
                result = false;
             }
             ThreadLocalClassHelper.setInstrumentationHelper(null);
        } else {
            getFeedback().info("Dynamic Instrumentation delegate is null");
        }
        if(result) {
            fLog.ICompilerLog_suggestFlush();
        }
        return result;
    }
    
    public IDynamicInstrumentationFilter getDynamicInstrumentationFilter() {
        return fFilter;
    }
    
    private boolean filterRedefine(final String className, final boolean classLoaderIsAvailable, final ClassLoader loader, final boolean log) {
        // A class is filtered from redefinition when it comes from the bootstrap or agent loader,
        // or when its name is filtered. The log argument is not used.
        return filterBootstrap(classLoaderIsAvailable, loader, className) || filterBasedOnClassName(className);
    }
    
    private boolean filterBasedOnClassName(final String className) { 
        // A null name is filtered only when unnamed classes are skipped. Array classes, whose
        // names start with "[", are always filtered. Any other name goes to the directives filter.
        return (className==null && filterUnnamedClasses(className)) || (className!=null && filterArrayClasses(className)) || (className!=null && filterCompilerSettingFilter(className));
    }
    
    private boolean filterArrayClasses(final String className) {
        return className.startsWith("[");
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter#canRedefine(java.lang.Class)
     */
    public boolean canRedefine(final Class cls) {
        // Class.getName gives the name with '.' separators, which is what the filters below take.
        String reflectionFriendlyClassName = cls.getName(); // less expensive than going through IClassName (modeledclass)
        ClassLoader loader = cls.getClassLoader();
        // A loader rejected by the current verifier makes the class ineligible, whatever the
        // directives say.
        if (this.fClassLoaderVerifier.verify(loader))
        {
            boolean classLoaderIsAvailable = true;
            // An explicit instrument rule in the directives overrides every skip rule. Example: a
            // class from the bootstrap loader, with getClassLoader returning null, is redefinable
            // only when shouldInstrument returns true.
            return getCompilerSettings().getFilter().shouldInstrument(reflectionFriendlyClassName) || !filterRedefine(reflectionFriendlyClassName, classLoaderIsAvailable, loader, false);
        }
        return false;
    }
     
   
    
    /**
     * Returns an empty class array.
     * @return Class[]
     */
    public Class[] getInstrumentedClasses()
    {
        // Always an empty array. This transformer keeps no list of the classes it has
        // instrumented.
        return new Class[0];
    }
  
    /**
     *  Deactivates the redefinition delegate and redefines all classes.
     */
    public void deactivate() {        
        // Requires a delegate to have been set. After deactivating it, redefineAll reloads the
        // directives and redefines every class through the same delegate.
        fClassRedefinitionDelegate.IClassRedefinitionDelegate_deactivate();
        this.redefineAll();
    }
    
    public void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter newFilter) {
        fFilter = newFilter;
        
    }
    
    public IClassRedefinitionDelegate getClassRedefinitionDelegate() {
        return this.fClassRedefinitionDelegate;
    }

    public boolean isLikelyToChangeIfRedefined(Class cls) {
        try {
            // A class name that cannot be parsed is assumed likely to change, so the class is not
            // excluded from redefinition.
            return getCompilerSettings().isLikelyToChange(this.getCompilerLog(), cls);
        } catch (InvalidClassNameException e) {
            return true;
        }
    }

    public boolean hasTracers(Class cls) {
        try {
            // In both hasTracers overloads, a name that cannot be parsed counts as having no
            // tracers.
            return getCompilerSettings().hasTracers(this.getCompilerLog(), cls);
        } catch (InvalidClassNameException e) {
            return false;
        }
    }    
    
    public boolean hasTracers(IModeledClass cls, IModeledMethod m) {
        try {
            return getCompilerSettings().hasTracers(this.getCompilerLog(), cls, m);
        } catch (InvalidClassNameException e) {
            return false;
        }        
    }
    
    public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses() {
        return this.fClassRedefinitionDelegate.getRedefinableClassRepository();
    }
    
    public IAgent getAgent() {
        return this.fAgent;
    }

    public boolean initializeDynamicInstrumentation() {
        // Redefines only the classes the delegate reports as traced. Unlike redefineAll, it does
        // not reload the directives first.
        IClassRedefinitionDelegate.IRedefinedClassRepository classesWithTracers = fClassRedefinitionDelegate.getRedefinableTracedClassRepository();
        return fClassRedefinitionDelegate.IClassRedefinitionDelegate_redefineAll(classesWithTracers);
    }

    public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly) {       
        // Without a loader or a dynamic directives service, the listener receives an error result
        // carrying status 106 and an exception, instead of the directives.
        if(this.fLoader!=null && this.fDynamicDirectivesService!=null) {
            this.fDynamicDirectivesService.getDynamicInstrumentationPBD(listener, label, permanentOnly, this.getDynamicInstrumentationService(), fPersonality.getClassSchemaPolicy(), this.fFeedback);
        } else {
            DynamicDirectivesResult result = new DynamicDirectivesResult(106);
            result.setException(new Exception("Cannot load directives; unable to check dynamic instrumentation"));
            listener.deliverResult(result);
        }
    }

    public boolean checkDynamicInstrumentationDirective(int directiveId, DynamicInstrumentationResult target) {
        
        List result = new ArrayList();
        // Builds trial settings from one dynamic directive, the loader's files and the required
        // directives, then only validates them. fCompilerSettings and the timestamp map are left
        // unchanged.
        if(this.fLoader!=null && this.fDynamicDirectivesService!=null) {  
            try
            {
                // load all the directives
                final DirectivesFileList directives = new DirectivesFileList(getFeedback(), fLog, getLocalizer(), fPersonality);
                
                // add dynamic directive for on-the-fly modifications
                DynamicDirectivesResult dynResult = this.fDynamicDirectivesService.addDynamicInstrumentationDirective(directiveId, this.getDynamicInstrumentationService(), fPersonality.getClassSchemaPolicy(),
                        new IDynamicDirectivesServiceCallback() {
                            public void addToCollection(String directiveLocation) throws ALocalizableException, IOException {
                                directives.add(directiveLocation);
                            }

                            public Collection getCollection() {
                                return directives;
                            }
                        }, fFeedback);
                
                // The dynamic directive is added to the list before the loader's files, which
                // reverses the order used by loadDirectives. When the service reports an error,
                // its exception is recorded and nothing is built.
                if(!dynResult.isError()) {
                    //collect the required directives
                    DirectivesFile requiredDirectives = getRequiredDirectivesFile(); 
                    
                    // load all directives, required and dynamic
                    this.fLoader.loadDirectives(directives);
                    
                    // add required directives
                    directives.add(requiredDirectives);
            
                    // apply the collected directives to the CompilerSettings
                    CompilerSettingsBuilder builder = new CompilerSettingsBuilder(getFeedback(), fLog, getLocalizer(), fPersonality);
                    directives.applyToSettings(builder, fLog);
                    
                    // validate runs the builder's checks without generating settings. Its failures
                    // arrive in the catches below.
                    builder.validate();
                } else {
                    result.add(dynResult.getException());
                }
            }
    
            catch (DGParserException dgpe)
            {
                result.add(dgpe);
            }
            catch (IOException ioe)
            {
                result.add(ioe);
            }
            catch (ClassFileTransformerShouldNotRunException cftsnr)
            {
               result.add(cftsnr);
            }
            catch (InvalidResourceException ire)
            {
               result.add(ire);
            }                
            catch (DirectivesException de)
            {
               result.add(de);
            }
            
            catch (ValidationException ve)
            {
               result.add(new Exception(ve.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getLocalizer()))); 
            }
        } else {
            result.add(new Exception("Cannot load directives; unable to check dynamic instrumentation"));
        }
        // Only the first recorded failure is stored in the target. The method returns true exactly
        // when no failure was recorded.
        if(result.size()>0) {
            target.setException((Throwable)result.get(0));
        }
        return (result.size()==0);        
    }
    
    public IDynamicDirectivesService getDynamicDirectivesService() {
        return fDynamicDirectivesService;
    }

    public ITracerProviderService getTracerProviderService() {
        return this;
    }
    
    
 
    public boolean canRedefine(IModeledClass cls, IModeledMethod m) {
        return !filterBasedOnClassName(cls.getClassName().getReflectionFriendlyQualifiedNameString()) && !getCompilerSettings().getFilter().shouldSkip(cls, m, false);
    }
    
    private void setCodeIntrospectionService(ICodeIntrospectionService codeIntrospectionService) {
        this.fCodeIntrospectionService = codeIntrospectionService;
    }
    
    public ICodeIntrospectionService getCodeIntrospectionService() {
        return this.fCodeIntrospectionService;
    }
    
    /* Combines feedback from static instrumentation and dynamic instrumentation */
    public int getDynamicInstrumentationStatusCode(boolean forceRecomputation) {

        // The trace-enabled check is evaluated once and reused by every trace message below.
        boolean isTraceEnabled = getFeedback().isTraceEnabled(sModule);
        
        // Get dynamic instrumentation status code from the dynamic instrumentation service
        int statusFromService = -1;
        // With no service, the result stays at -1.
        if (fDynamicInstrumentationService != null)
        {
            statusFromService = fDynamicInstrumentationService.getDynamicInstrumentationStatusCode(forceRecomputation);
            if (isTraceEnabled)
            {
                getFeedback().trace(new StringBuffer().append("Dynamic Instrumentation status from delegate is ").append(statusFromService).toString());
            }   
            
            // When the service returns -1 and is enabled, the status starts at 1. If any installed
            // tracer has both the label and the temporary markers in its parameters, the result
            // becomes 1 + 2 + 4 = 7. Otherwise it stays 1.
            if (statusFromService == -1 && fDynamicInstrumentationService.isEnabled())
            {
                statusFromService = 1;
                // For static instrumentation, check for active temporary tracers
                Iterator i = getCompilerSettings().getTracersIterator();
                // Stops at the first temporary labelled tracer. Any other service status is
                // returned unchanged without scanning the tracers.
                while (i.hasNext()) 
                {
                    MethodTracer tracer = (MethodTracer)i.next();  
                    String tracerParameters = tracer.getTracerParameters();
                    if (tracerParameters.indexOf(kMethodTracerParameterLabelValue) >= 0 && tracerParameters.indexOf(kMethodTracerParameterTemporaryValue) >= 0) 
                    {
                        if (isTraceEnabled)
                        {
                            getFeedback().trace(new StringBuffer().append("Dynamic Instrumentation status from autoprobe is ").append(statusFromService + 2 + 4).toString());
                        }
                        return statusFromService + 2 + 4;
                    }
                }
            }
        }
        return statusFromService;
    }    


    public Map getStaticGroups() {
        Map result = new HashMap();
        try {
            // Builds settings from the static directives only, with a silent log, and returns
            // their group map without installing them. The timestamp map is still rebuilt. A
            // loading failure yields an empty map.
            result = loadDirectives(fLoader, true, new NullCompilerLog()).getGroupInstrumentableMap();
        } catch (ClassFileTransformerShouldNotRunException e) {
            ;
        } catch (FileNotFoundException e) {
            ;
        }
        return result;
    }

    public TracerEncoding getTracerEncoding(IModeledMethod modeledMethod) {
        // The mutator records the changes the applier would make, so the tracer encoding is
        // computed without compiling or changing any class.
        RecordingMethodMutator mutator = new RecordingMethodMutator();
        try
        {
            // The log's current method is set first so that messages from the applier are
            // attributed to this method.
            getCompilerLog().ICompilerLog_setCurrentMethod(modeledMethod.getModeledClass().getClassName(), modeledMethod.getMethodName());
            new MethodSettingsApplier(getCompilerSettings(), getCompilerLog(), fMethodCompilerSettingsCache.getMethodSpanningCache(), modeledMethod, mutator).apply();
            return mutator.getTracerEncoding();
        }
        catch (DGClassModificationException cme)
        {
            // do nothing
        }
        catch (IOException ioe)
        {
            // do nothing
        }
        // A modification or I/O failure yields null instead of an encoding.
        return null;
    }
    
    private List initializeBootstrapClasses() {
        // An unconnected Socket is constructed and discarded. The only effect that remains is that
        // the socket classes are loaded and initialized at this point.
        new Socket();
        List result = new ArrayList();
        // The filter lists bootstrap classes to be instrumented at premain. Each is loaded now
        // with Class.forName so it exists for later redefinition. A null list does nothing.
        List classesToRedefine = getCompilerSettings().getFilter().getInstrumentableBootstrapClassesPremain();
        if(classesToRedefine!=null) {
            Iterator i = classesToRedefine.iterator();
            while(i.hasNext()) {
                String fullyQualifiedName = (String)i.next();
                try {
                    IClassName className = ClassName.getClassName(fullyQualifiedName);
                    Class.forName(className.getReflectionFriendlyQualifiedNameString());
                    fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassLoaded	, fullyQualifiedName));
                    // Only names that loaded successfully are returned. Every failure is logged at
                    // debug level with a key chosen by its type, and processing continues with the
                    // next name.
                    result.add(className);
                } catch (ClassNotFoundException e) {
                    fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
                } catch (InvalidClassNameException e) {
                    fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassInstrumentationNameNotValid, fullyQualifiedName));
                } catch (NoClassDefFoundError e) {
                    fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapClassNotFound, fullyQualifiedName));
                } catch (Throwable e) {
                    fFeedback.debug(sModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(kBootstrapGenericError, fullyQualifiedName), e);
                }
            }
        }
        return result;
    }

    public void executeBootstrapTransform() {

        // Depends on setInstrumentation having found a bootstrap transformer extension. Without
        // one, only a warning is logged.
        if(bt!=null) {
            bt.executePremainTransform(getAgent(), this);    
        } else {
            getFeedback().warn(sModule, "Unable to execute Bootstrap Transformation. A suitable plugin has not been loaded");
        }
        
    }
    
    public void addClassloaderVerifier(IClassLoaderVerifier c) {
        // A null verifier is ignored. Otherwise the last verifier supplied replaces the previous
        // one.
        if(c!=null) {
            this.fClassLoaderVerifier = c;
        }
    }

    public boolean verify(ClassLoader loader) {
        // The default verifier accepts every loader, including null.
        return true;
    }

    public String getName() {
        return "AutoProbe Transformer";
    }
    
    /*
     * Looks for directive loaders registered through the OSGi extension point
     * and creates an instance of each one found.
     */
    private IDirectiveLoader[] getOSGiLoaderExtensions(final IAgent agent, final String[] directivesFiles) {

        final List result = new ArrayList();
        PluginLoader.loadPlugins("com.dorratra.introscope.probebuilder.directiveloader", new IPluginLoaderCallback() {
            public void onExtensionFound(Object configurationElement, Object elementInstance) {

                // The found instance is not used as the loader. A new instance of the same class
                // is built through its kParameterTypeList constructor with a null source.
                // Instances that are not ADirectiveLoader are ignored.
                if(elementInstance instanceof ADirectiveLoader) {
                    try {
                        Constructor c = elementInstance.getClass().getConstructor(kParameterTypeList);
                        Object[] args = { agent, agent.IAgent_getStringLocalizer(), 
                                          fResource.IResource_getResourceReader(), 
                                          null,
                                          directivesFiles, 
                                          fPersonality };
                        Object directiveLoader = c.newInstance(args);            
                        result.add(directiveLoader);
                        
                    } catch (SecurityException e) {
                        // Each reflective failure prints a stack trace and drops that loader only.
                        // Processing continues with the remaining extensions.
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }                
            }
            
        });
        // Returns an empty array when no loader was built, and chooseLoader then selects nothing.
        return (IDirectiveLoader[])result.toArray(new IDirectiveLoader[0]);
    }
    
    private final class DirectivesCheckHeartbeatBehavior implements ITimestampedRunnable
    {
        /**
         * The set allows an order-insensitive comparison with a re-read list. The array keeps the
         * list's original order.
         */
        private Set fDirectivesFiles;
        private String [] fDirectivesFilesArray;
        /**
         * This copy is separate from the outer fProperties. testAndSetDirectivesList replaces it
         * when it re-reads the property file, and the outer field is not changed.
         */
        private IndexedProperties fProperties;
        
        private static final int kOK = 0;
        private static final int kChanged = 1;
        private static final int kInvalid = 2;

        /**
         * A null list, as in the constructor's failure case, leaves an empty set to compare
         * against.
         */
        DirectivesCheckHeartbeatBehavior(String [] directivesFiles, IndexedProperties properties)
        {
            fDirectivesFilesArray = directivesFiles;
            if (fDirectivesFilesArray != null)
            {
                fDirectivesFiles = new HashSet(Arrays.asList(fDirectivesFilesArray));
            }
            else
            {
                fDirectivesFiles = new HashSet();
            }
         
            fProperties = properties;
        }

        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            int testState = kOK;
           
            // The list check runs first. Timestamps are tested only when the list is unchanged,
            // because a changed list already triggers a reload. An invalid list, with kInvalid,
            // triggers no reload.
            testState = testAndSetDirectivesList();
            if (testState == kOK)
            {
                if (testAndSetDirectivesTimestamps())
                {
                    reloadDirectives();
                }
            }
            else if (testState == kChanged)
            {
                reloadDirectives();
            }
            
        }
        
        private void reloadDirectives()
        {  
            // Reload failures are swallowed here. If the new settings are rejected or a file is
            // missing, the previous settings stay in force.
            try { loadDirectives(fLoader); } catch (FileNotFoundException fnf){ } catch (ClassFileTransformerShouldNotRunException snr){ }        
        }
        

            /*
            * test the directives timestamps 
            * and reload when files were
            * removed
            * or touched
            */
           private boolean testAndSetDirectivesTimestamps()
           {
               boolean result = false;
               try {
               // Stops at the first changed or missing entry. The update with put replaces the
               // value of an existing key, so it does not structurally modify the map during
               // iteration.
               Iterator it = fFileToLastModTimeMap.keySet().iterator();
               while (it.hasNext() && !result)
               {
                   File f = (File)it.next();
                   if (f.exists())
                   { 
                       long curTS = f.lastModified();
                       // File.lastModified returns 0 for a missing file or an I/O error, so 0
                       // counts as a change. Otherwise a change means the file is newer than
                       // recorded. Example: recorded 1000 and current 2000 trigger a reload.
                       long compTS = ((Long)fFileToLastModTimeMap.get(f)).longValue();
                       // if there's a change in the modified time stamp, reload directives
                       if (curTS == 0 || compTS < curTS)
                       {
                    	   if(f.isFile()) {
                    		   fFeedback.debug(sModule, "Reloading directives because file "+ f + " has been modified.");
                    	   } else {
                    		   fFeedback.debug(sModule, "Reloading directives because folder "+ f + " has been modified.");
                    	   }
                    	   
                           result = true;
                           fFileToLastModTimeMap.put(f, new Long(curTS));
                       }
                   }
                   else 
                   {
                	   if(f.isFile()) {
                		   fFeedback.debug(sModule, "Reloading directives because file "+ f + " has been removed.");
                	   } else {
                		   fFeedback.debug(sModule, "Reloading directives because folder "+ f + " has been removed.");
                	   }
                      
                      // A missing file or folder triggers a reload but keeps its entry. The reload
                      // rebuilds the map, which then omits anything that no longer exists.
                      result = true;
                   }                   
               }
               } catch (ThreadDeath td) {
            	   // ThreadDeath is rethrown. Any other error is logged and the result reached so
            	   // far is returned.
            	   throw td;
               } catch (Throwable t) {
                   getFeedback().error("An exception occurred checking directives files");
                   getFeedback().debug(t);
               }
               return result;
           }

        /*
         * test if the item in the directives list file is 
         * new or removed
         * and reload when this was a change 
         */
        private int testAndSetDirectivesList() 
        {
            int result = kOK;
            // The property file is re-read only when it is newer than the time recorded in the
            // constructor or at the last check. Without a watched file, this always returns kOK.
            if (fAgentPropFile != null && fAgentPropFileLastModTime < fAgentPropFile.lastModified())
            {   
                getFeedback().debug("AutoProbeTransformer: noticed change to agent property file");

                 // A change in the property file's "last-modified" property means that
                 // something may have changed. We will try to read the property
                 // file again.
                 fAgentPropFileLastModTime = fAgentPropFile.lastModified();

                // Now read the directives file list again
                fProperties = loadProfilePropertiesFromPropertyFile();
                // The new list is compared as a set, so reordering alone is not a change. Example:
                // "a,b" becoming "b,a" returns kOK. A missing or blank list returns kInvalid and
                // keeps the previous set.
                String [] directivesFiles = getDirectivesFiles(fProperties);
                if (directivesFiles != null)
                {   
                    Set directivesFilesSet = new HashSet(Arrays.asList(directivesFiles));
                    if (!directivesFilesSet.equals(fDirectivesFiles))
                    {
                        result = kChanged; 
                        fDirectivesFiles = directivesFilesSet;
                        fDirectivesFilesArray = directivesFiles;
                    }
                }
                else
                {
                    result = kInvalid;  
                }
            }
            return result;        
        }
    }

    /**
     * Only forwards its arguments to StringSetConfigurationProperty and adds no behavior of its
     * own.
     */
    public final class LogConfigurationProperty extends StringSetConfigurationProperty {
        public LogConfigurationProperty(final String name, final String descriptionKey, final IModuleFeedbackChannel feedback, final Module module, final IStringLocalizer localizer) {
            super(name, descriptionKey, feedback, module, localizer);
        }    
    }
    
    private final class LogSkippedClassesEnabledConfigurationProperty extends BooleanConfigurationProperty {
        /**
         * Volatile because the configuration manager may call set on a thread other than the one
         * that reads isEnabled.
         */
        volatile boolean value;
        
        public boolean isEnabled() {
            return this.value;
        }

        private LogSkippedClassesEnabledConfigurationProperty(IAgent agent) {
            // Registered under introscope.autoprobe.logskippedclasses.enabled with a default of
            // false.
            super(kLogSkippedClassesEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback(), sModule, agent.IAgent_getStringLocalizer());
        }
        
        public void set(final Object newValue) {
            // Unboxes the new value into the volatile field.
            this.value = (Boolean)(newValue);
        } 
        
    }
    
}
