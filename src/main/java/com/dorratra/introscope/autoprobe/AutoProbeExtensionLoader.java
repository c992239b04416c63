/*
 * Finds every agent plugin of the "instrument" type and creates one object for each by calling the
 * plugin's entry-point class through reflection. Each plugin is given an agent adapter, the
 * autoprobe transformer and the JVM Instrumentation object. Constructors are tried from the
 * longest signature to the shortest, and the first one found is used. Load and constructor
 * failures are reported through the agent's module feedback and never thrown, so that plugin's
 * slot in the result list holds null.
 */
package com.dorratra.introscope.autoprobe;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.ClassFileTransformerShouldNotRunException;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class AutoProbeExtensionLoader
{
   /**
    * The instrumentation is kept as a plain Object and is only cast to Instrumentation when a
    * plugin is loaded, so a wrong type surfaces there and not here.
    */
   public AutoProbeExtensionLoader(
    IAgent         agent,
    ITransformer   autoProbe,
    Object         instrumentation)
   {
      super();
      
      fAgent = agent;
      fAutoProbe = autoProbe;
      fInstrumentation = instrumentation;
      
      return;
   }  
   
   /**
    * Returns one entry per instrument plugin, in the order the administrator returns them. An
    * entry is null when that plugin could not be loaded, and the list is empty when there are no
    * such plugins.
    */
   public List
   loadAllExtensions()
   {
      List                 result;
      ExtensionAdministrator extensionAdministrator;
      IPlugin[]            instrumentPlugins;
       
      result = new ArrayList();
      extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();
      
      Assertion.wilyAssert(false);
      instrumentPlugins = extensionAdministrator.getAgentPluginsByType(kInstrumentPluginType);
      
      for (int i = 0; i < instrumentPlugins.length; ++i)
      {
         IPlugin        instrumentPlugin;
         Object         instrumentPluginImplementation;
         
         instrumentPlugin = instrumentPlugins[i];       
         // Null results are still added, so the list size always equals the number of plugins
         // found.
         instrumentPluginImplementation = loadInstrumentPlugin(instrumentPlugin);
        
         result.add(instrumentPluginImplementation);
      }
      
      return result;
   }
   
   /**
    * Returns the new plugin object, or null if the entry-point class could not be loaded or no
    * constructor could be called.
    */
   private final Object
   loadInstrumentPlugin(IPlugin instrumentPlugin)
   {
      Instrumentation         instrumentation;
      Class                   instrumentationPluginClass;
      
      // This cast sits outside the try blocks, so a ClassCastException here propagates to the
      // caller of loadAllExtensions instead of being logged.
      instrumentation = (Instrumentation)fInstrumentation;
      instrumentationPluginClass = ExtensionUtilities.loadEntryPointClass(fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer(), instrumentPlugin);
      if (null != instrumentationPluginClass)
      {
         try
         {
             
             IStringLocalizer owningExtensionLocalizer;
             IAgent           instrumentPluginAgent;
            Object           result;

             owningExtensionLocalizer = instrumentPlugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(fAgent.IAgent_getStringLocalizer());
             // The plugin receives an adapter that pairs the agent with the string localizer of
             // the plugin's owning extension, not the raw agent.
             instrumentPluginAgent = AgentAdapter.createAdapter(fAgent, owningExtensionLocalizer);

            try
                {
               Constructor constructor;
               
               // getConstructor needs an exact public match on the five parameter types. The same
               // fAutoProbe object fills the transformer, compiler-logger and config roles.
               constructor = instrumentationPluginClass.getConstructor(kInstrumentConstructorParameterTypes);
                    result = constructor.newInstance(new Object[] { instrumentPluginAgent, fAutoProbe, fAutoProbe, fAutoProbe, instrumentation });
            }
            catch (NoSuchMethodException ee)
            {
               try
               {
                   Constructor constructor;
            
                   // Fallback to the three-argument form (agent, config, instrumentation), tried
                   // only when the five-argument constructor is absent.
                   constructor = instrumentationPluginClass.getConstructor(kOldInstrumentConstructorParameterTypes);
                 result = constructor.newInstance(new Object[] { instrumentPluginAgent, fAutoProbe, instrumentation });
               }
               catch (NoSuchMethodException eee)
               {
                  Constructor constructor;
            
                  constructor = instrumentationPluginClass.getConstructor(ksmallInstrumentConstructorParameterTypes);
                  // If this two-argument constructor is also absent, its NoSuchMethodException
                  // escapes to the outer handler, which reports an invalid-constructor error.
                  result = constructor.newInstance(new Object[] { instrumentPluginAgent, instrumentation });
               }
            }
            return(result);
         }
         catch (InvocationTargetException ite)
         {
            Throwable target;
            
            target = ite.getTargetException();            
            // A plugin that refuses to run by throwing this exception from its constructor is only
            // logged at debug level. Any other constructor failure is an error, with the cause
            // logged verbosely.
            if (target instanceof ClassFileTransformerShouldNotRunException) 
               fAgent.IAgent_getModuleFeedback().debug(target);
            else
            {
               fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error",
                                                                                                       instrumentationPluginClass.getName()));
               fAgent.IAgent_getModuleFeedback().verbose(target);
            }
            return null;
         }   
                catch (NoSuchMethodException nsme)
                {
           fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error",
                                                                                                    instrumentationPluginClass.getName()));
            return null;
                }
                catch (SecurityException se)
                {
           fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error",
                                                                                                    instrumentationPluginClass.getName()));
            return null;
                }
                catch (Throwable t)
                {
           // Catches what is left, such as InstantiationException, IllegalAccessException or an
           // IllegalArgumentException when fAutoProbe does not fit a parameter type.
           fAgent.IAgent_getModuleFeedback().error(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error",
                                                                                                    instrumentationPluginClass.getName()));
            fAgent.IAgent_getModuleFeedback().verbose(t);
            return null;
                }
      }
      // Reached only when loadEntryPointClass returned null.
      return null;
   }
   
   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the
    * original as its cause, so it can be used in static initializers.
    */
   static Class classForName(String name) {
    try {
        return Class.forName(name);
    } catch (ClassNotFoundException ex) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }
   
   /**
    * Lazily filled caches of Class objects. Whichever parameter array is initialized first sets
    * them, and the later arrays reuse the cached values.
    */
   static Class iAgentClass;
   static Class dynamicInstrumentationTransformerClass;
   static Class compilerLoggerClass;
   static Class autoProbeConfigClass;
   static Class instrumentationClass;

   private static final String kInstrumentPluginType = "instrument";
   /**
    * Static initializers run in textual order. This array therefore loads every class on first
    * use, and the two arrays below only read the cached fields.
    */
   private static final Class kInstrumentConstructorParameterTypes[] =
    {
      iAgentClass == null ? (iAgentClass = classForName("com.dorratra.introscope.agent.IAgent")) : iAgentClass, 
      dynamicInstrumentationTransformerClass == null ? (dynamicInstrumentationTransformerClass = classForName("com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer")) : dynamicInstrumentationTransformerClass, 
      compilerLoggerClass == null ? (compilerLoggerClass = classForName("com.dorratra.introscope.autoprobe.ICompilerLogger")) : compilerLoggerClass, 
      autoProbeConfigClass == null ? (autoProbeConfigClass = classForName("com.dorratra.introscope.autoprobe.IAutoProbeConfig")) : autoProbeConfigClass, 
      instrumentationClass == null ? (instrumentationClass = classForName("java.lang.instrument.Instrumentation")) : instrumentationClass
    };
    private static final Class kOldInstrumentConstructorParameterTypes[] =
    {
      iAgentClass == null ? (iAgentClass = classForName("com.dorratra.introscope.agent.IAgent")) : iAgentClass, 
      autoProbeConfigClass == null ? (autoProbeConfigClass = classForName("com.dorratra.introscope.autoprobe.IAutoProbeConfig")) : autoProbeConfigClass, 
      instrumentationClass == null ? (instrumentationClass = classForName("java.lang.instrument.Instrumentation")) : instrumentationClass
    };
    
   private static final Class ksmallInstrumentConstructorParameterTypes[] =
    {
      iAgentClass == null ? (iAgentClass = classForName("com.dorratra.introscope.agent.IAgent")) : iAgentClass, 
      instrumentationClass == null ? (instrumentationClass = classForName("java.lang.instrument.Instrumentation")) : instrumentationClass
    };

   /**
    * Set once in the constructor and shared by every plugin load.
    */
   private final IAgent fAgent;
   private final ITransformer   fAutoProbe;
   private final Object         fInstrumentation;
}
