package com.dorratra.introscope.autoprobe.bootstrap;

import com.dorratra.diagnos.cmp.batch.IClassCompiler;
import com.dorratra.diagnos.cmp.classfile.DGClassException;
import com.dorratra.diagnos.personality.java.compiler.DGStreamSingleBootstrapClassCompiler;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.IllegalClassFormatException;
import com.dorratra.introscope.agent.transformer.dynamic.IBootstrapTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.ClassCompilerTransformerWrapper;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BootstrapInstrumentationManager implements IBootstrapAutoProbeStringKeys, IBootstrapTransformer {

  /**
   * Order under which the transformer is registered with the transformer administrator.
   */
  private static final int kBootstrapTransformerOrder = 101;
  
  /**
   * Logical name given to the transformer.  This is used mainly for diag purposes
   */
  private static final String kBootstrapTransformer = "Bootstrap transformer";
  
  /**
   * Flag indicating whether we've attempted to redefine the bootstrap classes
   */
  private static boolean fHasInitialized = false;
  
  /**
   * The module feedback identifier.  Used by the channel for logging purposes
   */
  private static Module fModule = new Module("BootstrapInstrumentationManager");
  
  /** 
   * The module feedback channel (used for log statements)
   */
  private IModuleFeedbackChannel fLog;
  
  private IStringLocalizer fLocalizer;
  
  /**
   * Heartbeat event that will periodically check the agent connection to see if it is ready
   * for the post-main transformation
   */
  abstract class WaitForConnectionRunnable implements ITimestampedRunnable {
    /**
     * Assigned after scheduling; closed once the post-main pass has run.
     */
    IRegisteredBehavior behaviorHandle;
  } 


  /**
   * Transformer registered during the pre-main stage
   */
  private final ClassFileTransformer fTransformer;
  
  /**
   * Property giving the number of seconds to wait before checking the agent connection
   */
  private static final String kWaitStStartupKey = "introscope.bootstrapClassesManager.waitAtStartup";

  /**
   * Defaults to false. It is read both here and in executePremainTransform.
   */
  private static final String kEnabledKey = "introscope.bootstrapClassesManager.enabled";
  
  /**
   * The constructor. 
   * @param transformer the transformer associated with parent AutoProbeAgent - this is required for premain transform
   */
  public BootstrapInstrumentationManager(final IAgent agent,final IDynamicInstrumentationTransformer transformer,
                                         final ICompilerLogger logger,final IAutoProbeConfig configRepository,
                                         Instrumentation instrumentation){

    fLog = agent.IAgent_getModuleFeedback();
    fLocalizer = agent.IAgent_getStringLocalizer();
    boolean isEnabled = agent.IAgent_getIndexedProperties()
      .safeGetBooleanProperty(kEnabledKey,false,agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    // When disabled, or when the transformer has the wrong type, fTransformer stays null and
    // nothing is scheduled. executePremainTransform checks both conditions again before doing any
    // work.
    if (!isEnabled) {
      fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString(
        "Bootstrap_is_disabled"));
      fTransformer = null;
      return;
    }
    if (!(transformer instanceof ClassCompilerTransformerWrapper)) {
      fLog.warn(fModule,"Invalid_Transformer_Type");
      fTransformer = null;
      return;
    }
    
    ClassCompilerTransformerWrapper transformerBootstrap = (ClassCompilerTransformerWrapper)transformer;

    fTransformer = createTransformer(logger, configRepository, transformerBootstrap);
    fLog.info(fModule,fLocalizer.IStringLocalizer_getLocalizedString("Initializing_Bootstrap_Dynamic_Instrumentation"));
    WaitForConnectionRunnable target = new WaitForConnectionRunnable() {
      public void ITimestampedRunnable_execute(long nowInMillis) {
        IsengardServerConnectionManager manager = agent.IAgent_getIsengardServerConnection();
        if (manager != null && manager.getConnectedServer() != null && 
            manager.getConnectedServer().isConnected() && transformer.getClassRedefinitionDelegate() != null) {
            // fHasInitialized is static, so it is shared by every instance. The post-main pass
            // runs only on the first tick on which the server is connected and the redefinition
            // delegate exists. Earlier ticks do nothing and the check repeats.
            if (!fHasInitialized) {
              executePostmainTransform(agent, transformer, logger, configRepository);
              // The flag is set only after executePostmainTransform returns. If that method
              // throws, the flag stays false.
              fHasInitialized = true;
            }   
            // Closing the behavior stops further checks. If the handle is still null because line
            // 139 has not run yet, the flag still stops a second pass, and the handle is closed on
            // a later tick.
            if (fHasInitialized && behaviorHandle != null) {
              behaviorHandle.close();
            }
         }
      }
    };
    /**
     * Schedule the connection check on the common heartbeat, starting after the configured wait
     */
    int waitInSeconds = agent.IAgent_getIndexedProperties()
      .safeGetPositiveIntProperty(kWaitStStartupKey,5, 
                agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    fLog.info(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Bootstrap_Class_Instrumentation_Wait",
      (waitInSeconds) + ""));
    // The first run is scheduled waitInSeconds after now. With the default of 5, that is the
    // current time plus 5000 ms.
    IRegisteredBehavior behavior = agent.IAgent_getCommonHeartbeat().addBehavior(
      target,"Waiting for Bootstrap",true,1000L,
      System.currentTimeMillis() + (waitInSeconds * 1000)
    );
    // The handle can only be set after addBehavior returns, because the runnable has to exist
    // before it is scheduled.
    target.behaviorHandle = behavior;  
  }

  /**
   * Registers the class file transformer.  This includes registration with transformer administrator controller.
   * @param agent the AutoProbeAgent reference
   */
  private void registerClassFileTransformer(IAgent agent) {
    // Register and unregister must use the same name, order and transformer instance.
    agent.IAgent_getTransformerAdministrator()
         .registerTransformer(kBootstrapTransformer,
                              kBootstrapTransformerOrder,
                               fTransformer);
  }

  /**
   * Unregisters the class file transformer.  This includes unregistration with transformer administrator controller.
   * @param agent the AutoProbeAgent reference
   */
  private void unregisterClassFileTransformer(IAgent agent) {
    agent.IAgent_getTransformerAdministrator()
         .unregisterTransformer(kBootstrapTransformer,
                                kBootstrapTransformerOrder,
                                fTransformer);
  }

  /**
   * Creates a class file transformer. This is generally used by premain transform. 
   */
  private ClassFileTransformer createTransformer(final ICompilerLogger logger,final IAutoProbeConfig configRepository,
                                                 final ClassCompilerTransformerWrapper transformerBootstrap) {
    return 
      new ClassFileTransformer() {
        // classLoaderIsAvailable and loader are not passed on. Only the name, the class being
        // redefined, the protection domain and the bytes are used.
        public byte[] transform(
                                boolean classLoaderIsAvailable,
                                ClassLoader loader,
                                String className,
                                Class classBeingRedefined,
                                ProtectionDomain protectionDomain,
                                byte[] classfileBuffer)
                         throws IllegalClassFormatException {
          return 
            doTransform(className,classBeingRedefined,protectionDomain, classfileBuffer, logger, 
                        configRepository, transformerBootstrap);
        }    
      };
  }  

  /**
   * Load potential candidates for re-instrumentation for the post-main stage
   * @param configRepository the autoprobe configuration
   * @return a list of class names that are candidates for redefinition
   */
  private List<IClassName> loadPostmainClasses(IAutoProbeConfig configRepository) {
    List<String> classesToRedefine =  configRepository.getCompilerSettings().getFilter().getInstrumentableBootstrapClassesPostmain();
    return loadClasses(classesToRedefine);
  }   
  
  /**
   * Load potential candidates for re-instrumentation for the pre-main stage
   * @param configRepository the autoprobe configuration
   * @return a list of class names that are candidates for redefinition
   */
  private List<IClassName> loadPremainClasses(IAutoProbeConfig configRepository) {
    List<String> classesToRedefine =  configRepository.getCompilerSettings().getFilter().getInstrumentableBootstrapClassesPremain();
    return loadClasses(classesToRedefine);
  }   
  
  
  /**
   * Resolves and loads the named classes, returning the names of those that could be loaded.
   */
  private List<IClassName> loadClasses(List<String> classesToRedefine) {
    List<IClassName> result = new ArrayList<IClassName>();
    if (classesToRedefine != null) {
      Iterator<String> i = classesToRedefine.iterator();
      while(i.hasNext()) {
        String fullyQualifiedName = i.next();
        try {
          IClassName className = ClassName.getClassName(fullyQualifiedName);
          Class.forName(className.getReflectionFriendlyQualifiedNameString());
          result.add(className);
        }
        catch(ClassNotFoundException ex) {
          fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Bootstrap_Class_Instrumentation_Name_Not_Valid",fullyQualifiedName));
        }
        catch(InvalidClassNameException ex) {
          fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Bootstrap_Class_Instrumentation_Name_Not_Valid",fullyQualifiedName));
        }
        catch(UnsatisfiedLinkError ex) {
          fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Bootstrap_Class_Not_Found", fullyQualifiedName));
        }
        catch(NoClassDefFoundError ex) {
          fLog.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString("Bootstrap_Class_Not_Found", fullyQualifiedName));
        }
        catch(Throwable th) {
          // log and continue with the next class
          fLog.debug(fModule, "Unspecified Error",th);
        }
      }
    }
    return result;
  }
  
  /**
   * Performs the core transformation
   */
  private byte[] doTransform(
                      String className,
                      Class classBeingRedefined,
                      ProtectionDomain protectionDomain,
                      byte[] classfileBuffer,
                      final ICompilerLogger logger,
                      final IAutoProbeConfig configurerer,
                      ClassCompilerTransformerWrapper compilerWrapper)   throws IllegalClassFormatException {
    // The result stays null when the class name is null or the filter rejects the class.
    byte[] result = null;
    if (className != null) {
      if (configurerer.getCompilerSettings().getFilter().shouldInstrument(className)) {
        logger.getCompilerLog().ICompilerLog_logClassTraced(className);
        IClassCompiler compiler = 
          new IClassCompiler() {
            public byte[] compileOneClass(String className, byte[] classBytes)
                                   throws DGClassException,IOException {
              ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              // A new compiler and new streams are built for each class. It reads classBytes and
              // writes the instrumented bytes into output.
              DGStreamSingleBootstrapClassCompiler compiler = 
                new DGStreamSingleBootstrapClassCompiler(configurerer.getCompilerSettings(),
                                           logger.getCompilerLog(),input,output);
              compiler.compileOneClass();
              return output.toByteArray();
            }
          };         
         // The wrapper receives the original buffer and the per-class compiler.
         result = compilerWrapper.transform(className, classfileBuffer, compiler);
      }
    }
    return result;
  }  
  
  /**
   * 
   * Reinstruments the loaded bootstrap classes. With the intent of "warming" the bootstrap classes (ie, rendering
   * them instrumented)
   */
  private void reinstrumentLoadedClasses(List<IClassName> toBeInstrumented,
                                         IDynamicInstrumentationTransformer transformer,
                                         IAutoProbeConfig configRepository) {
    fLog.info(fModule,fLocalizer.IStringLocalizer_getLocalizedString("Executing_Bootstrap_Classes_Dynamic_Instrumentation"));
    Iterator<IClassName> i = toBeInstrumented.iterator();
    while(i.hasNext()) { 
      IClassName className = i.next();
      // A false return is only logged as a warning, and the remaining classes are still redefined.
      if (!transformer.getClassRedefinitionDelegate().IClassRedefinitionDelegate_redefineTree(className)) {
        fLog.warn(fModule,fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed",className.getReflectionFriendlyQualifiedNameString()));
      }
    }       
    fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString("Bootstrap_Classes_Instrumented"));
  }  
  
  /**
   * Upon completion of the connection to the server, run this last 
   * round of "post-main" stage transformation which actually does the re-instrumentation for
   * bootstrap classes.
   */
  protected void executePostmainTransform(IAgent agent,IDynamicInstrumentationTransformer transformer,
      ICompilerLogger logger,IAutoProbeConfig configRepository) {
    // Every name returned here has already passed Class.forName in loadClasses.
    List<IClassName> toBeInstrumented = loadPostmainClasses(configRepository);
    // Make a reflection call on each class to ensure it is loaded
    for(IClassName name : toBeInstrumented) {
        String reflectionFriendlyClassName = name.getReflectionFriendlyQualifiedNameString();
        try {
            // A ClassNotFoundException here is logged as a redefine failure, but the name stays in
            // the list. Other throwables pass up to the caller.
            Class.forName(reflectionFriendlyClassName);
        }
        catch(ClassNotFoundException ex) {
            fLog.warn(fModule,fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed",name.getReflectionFriendlyQualifiedNameString()));
        }        
    }     
    reinstrumentLoadedClasses(toBeInstrumented, transformer,configRepository);
    agent.IAgent_getModuleFeedback().info(
      fModule,
      fLocalizer.IStringLocalizer_getLocalizedString("Initialized_Bootstrap_Dynamic_Instrumentation")
    );
  }

  /**
   * Executes the pre-main stage: registers the bootstrap transformer and reinstruments
   * the pre-main bootstrap classes.
   * @see #executePostmainTransform(IAgent, IDynamicInstrumentationTransformer, ICompilerLogger, IAutoProbeConfig) for contrast
   */
  public void executePremainTransform(IAgent agent,
      IDynamicInstrumentationTransformer transformer) {
    boolean isEnabled = agent.IAgent_getIndexedProperties()
      .safeGetBooleanProperty(kEnabledKey, false,agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    if (!isEnabled) {
      fLog.info(fModule, fLocalizer.IStringLocalizer_getLocalizedString("Bootstrap_is_disabled"));
      return;
    }
    if (fTransformer==null) {
      fLog.warn(fModule,"Invalid_Transformer_Type");
      return;
    }
    // Precondition: the transformer passed in must also implement IAutoProbeConfig, or this cast
    // throws ClassCastException.
    IAutoProbeConfig configRepository = (IAutoProbeConfig)transformer;
    // The pre-main classes are loaded before the transformer is registered, so those loads do not
    // pass through fTransformer. They are covered by the redefinition below.
    List<IClassName> toBeInstrumented = loadPremainClasses(configRepository);
    // Registration must come before reinstrumentation. In the reverse order, the classes would be
    // redefined before this transformer is registered.
    registerClassFileTransformer(agent); 
    reinstrumentLoadedClasses(toBeInstrumented, transformer,configRepository);
    agent.IAgent_getModuleFeedback().info(
      fModule,
      fLocalizer.IStringLocalizer_getLocalizedString("Initialized_Bootstrap_Dynamic_Instrumentation_Premain")
    );
  }


  
  
}
