/*
 * When the dynamic-instrumentation property is on, reads the polling interval, the instrument
 * filter, the class loaders to avoid and a class-file size limit, then registers a periodic
 * heartbeat behavior if the JVM supports class redefinition. A configuration listener re-parses
 * the filter whenever its value changes and raises a flag. On each tick the behavior checks that
 * flag and whether the auto-probe compiler settings object has been replaced since the last pass.
 * If either has happened, each loaded class that passes the exclusion rules and the filter is
 * re-read as bytes from its class loader and handed to Instrumentation.redefineClasses, after
 * which the current settings become the new baseline.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Redefines loaded classes through the Instrumentation instance when the
 * instrument filter or the compiler settings change.
 */
public class InstrumentationDelegate {
    private static final char kDotSeparator = '.';
    private static final char kJarSeparator = '/';
    private static final String kClassExtension = ".class"; //$NON-NLS-1$
    private static final String kDynamicInstrumentBehaviorName = "Introscope Dynamic Instrumentation Behavior";
            
    public static final String kDynamicInstrumentationPollingInterval = "introscope.autoprobe.dynamicinstrument.pollIntervalMinutes";    //$NON-NLS-1$
    public static final String kDynamicInstrumentationEnabled = "introscope.autoprobe.dynamicinstrument.enabled";    //$NON-NLS-1$
    public static final String kAvoidClassLoaderList = "introscope.autoprobe.dynamicinstrument.avoidClassLoaders";    //$NON-NLS-1$
    public static final String kInstrumentClassesList = "introscope.autoprobe.dynamicinstrument.instrumentList";    //$NON-NLS-1$
    public static final String kClassFileSizeLimit = "introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";    //$NON-NLS-1$
    public static final String kInstrumentAll = "all";
    public static final String kSystemLoaderStr = "System";
    /**
     * Heartbeat period in milliseconds; one minute unless the constructor replaces it with a
     * positive polling interval given in minutes.
     */
    private long kBehaviorInterval= 1000 * 60L;
    
    
    private final IAgent fAgent;
    private final IAutoProbeConfig fAutoProbe;
    private final Instrumentation fInstrumentation;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final IntervalHeartbeat fHeartbeat;
    /**
     * Class names of class loaders whose classes are not redefined, compared with the runtime
     * class name of each class's loader.
     */
    private Set fAvoidClassLoaderSet;
    /**
     * Class-name prefixes from the instrument filter; guarded by its own monitor because the
     * configuration listener may rebuild it while the heartbeat is iterating it.
     */
    private Set fInstrumentSet;
    private boolean fRedefineAll;
    private boolean fRedefineNone;
    /**
     * Set by the configuration listener and cleared by monitorFilterValue on the next heartbeat
     * tick.
     */
    private boolean fFilterValueChanged;
    /**
     * Makes a tick that arrives while a redefinition pass is running return without doing
     * anything.
     */
    private volatile boolean fRedefinitionInProgress;
    private String fFilterValue;
    private boolean fAvoidSystemClassLoader;
    private int fClassFileSizeLimit;
    /**
     * Baseline compiler settings from the last pass, compared by reference with the current ones
     * to detect a change.
     */
    private DGCompilerSettings fCompilerSettings;
    
       
    public InstrumentationDelegate(
                               IAgent agent,
    						   IDynamicInstrumentationTransformer transformer, 
                               ICompilerLogger logger,
                               IAutoProbeConfig configRepository,
                               Instrumentation instrumentation) {
        System.out.println("Constructing Instrumentation delegate");
        fAgent = agent;
        fAutoProbe = configRepository;        
        fInstrumentation = instrumentation;
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fLocalizer = fAgent.IAgent_getStringLocalizer();
        
        fHeartbeat = fAgent.IAgent_getConfigHeartbeat();
        fAvoidClassLoaderSet = new HashSet();
        fInstrumentSet = new HashSet();
        
        // With the property absent or false, none of the filter state below is set, no listener or
        // heartbeat is registered and the delegate stays idle.
        if (fAgent.IAgent_getIndexedProperties().getBooleanProperty(kDynamicInstrumentationEnabled,false)){
            System.out.println("Instrumentation delegate is active");
            long pollingInterval =  fAgent.IAgent_getIndexedProperties().getLongProperty(kDynamicInstrumentationPollingInterval);
            if (pollingInterval > 0) {
                // Minutes to milliseconds, e.g. 5 gives 5 * 60 * 1000 = 300000; zero or a negative
                // value keeps the one-minute default.
                kBehaviorInterval= pollingInterval * 60L * 1000L;
            }
            fFeedback.debug(new StringBuffer().append("Dynamic Instrument Polling interval set to :")
                    										.append(kBehaviorInterval/(1000 * 60))
                    										.append("minutes").toString());
            
            // Captured here so the first tick redefines only if the settings object was replaced
            // after construction or the filter changed.
            fCompilerSettings = fAutoProbe.getCompilerSettings();
            fFilterValue =  fAgent.IAgent_getIndexedProperties().getProperty(kInstrumentClassesList,"");
            setFilterOptions();
            agent.addConfigurationListener(
                    new IConfigurationListener() {
                        public void onChange(IndexedProperties newProps) {
                            // Called on each configuration change; the filter is re-parsed and the
                            // flag raised only when the instrument-list value differs from the
                            // stored one, and the pass itself is left to the next heartbeat tick.
                            if (!newProps.getProperty(kInstrumentClassesList,"").equals(fFilterValue)) {
                                fFilterValue =  newProps.getProperty(kInstrumentClassesList,"");
                                setFilterOptions();
                                fFilterValueChanged  =true;
                            }
                        }
                    }
            );
            
            readClassLoaderList(fAgent.IAgent_getIndexedProperties());            
            // The limit is kept in 2048-byte read blocks, so the default of 1 gives 512 blocks.
            fClassFileSizeLimit =   fAgent.IAgent_getIndexedProperties().getIntProperty(kClassFileSizeLimit, 1) * 512;
            registerHeartBeat();
        } else {
            fFeedback.debug("Dynamic Instrumentation is turned off");
            System.out.println("Instrumentation delegate is not active");
        }
        new Exception().printStackTrace();
    }
    
    
    private void registerHeartBeat() {
        // Without redefinition support no behavior is registered, so filter or settings changes
        // never lead to a redefinition.
        if (!fInstrumentation.isRedefineClassesSupported()){
            fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Dynamic_Instrumentation_Disabled",
            ""));
        } else {
            fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Dynamic_Instrumentation_Enabled",
            ""));
            DirectivesSyncBehavior directivesBehavior = new DirectivesSyncBehavior();
	        fHeartbeat.addBehavior(directivesBehavior,
	        	    kDynamicInstrumentBehaviorName,
                    true,
        	        kBehaviorInterval,
        	        false
    	    );
        }
    }
    /**
     * Comma-separated list whose tokens are taken as they are, without trimming; the token System
     * in any letter case sets fAvoidSystemClassLoader instead of going into the set. E.g.
     * "System,x.Loader" avoids the system loader and every loader whose class is x.Loader.
     */
    private void readClassLoaderList(IndexedProperties properties) {
        String classLoaderList = properties.getProperty(kAvoidClassLoaderList,"");
        if (!classLoaderList.equals("")){
            StringTokenizer st = new StringTokenizer(classLoaderList,",");
            
            while (st.hasMoreTokens()){
                String classLoader = st.nextToken();
                if (kSystemLoaderStr.equalsIgnoreCase(classLoader))
                    fAvoidSystemClassLoader = true;
                else {
                    fFeedback.debug(new StringBuffer().append("adding class loader to the avoid list ")
                                										.append(classLoader).toString());
                    fAvoidClassLoaderSet.add(classLoader);
                }
            }
        }
    }

    /**
     * "all" redefines every class that passes the exclusion rules, an empty value redefines
     * nothing, and any other value is split into prefixes.
     */
    private void setFilterOptions(){
        fRedefineAll = false;
        fRedefineNone = false;
        if (kInstrumentAll.equals(fFilterValue)) fRedefineAll = true;
        if (fFilterValue == null || "".equals(fFilterValue))
            fRedefineNone = true;
        else {
            if (!fRedefineAll)
                readInstrumentList();
        }
    }
    private void readInstrumentList() {
        synchronized (fInstrumentSet) {
            fInstrumentSet.clear();
            if (!fFilterValue.equals("")){
                StringTokenizer st = new StringTokenizer(fFilterValue,",");
                while (st.hasMoreTokens()){
                    String str = st.nextToken();
                    fFeedback.debug(new StringBuffer().append("adding to the instrument list ")
                            									.append(str).toString());
                    // "all" inside a longer list is dropped with a message, e.g. "a.b.,all" leaves
                    // just "a.b." as a prefix.
                    if (kInstrumentAll.equals(str)) {
                        fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                                "Cannot_Use_All_With_Other_Filters",
                        ""));
                        continue;
                    }
                    fInstrumentSet.add(str);
                }
            }
        }
    }
    /**
     * Indicates whether the instrument filter changed since the last check
     */
    private boolean monitorFilterValue(){
        // Reading clears the flag, so each filter change is reported once.
        if (fFilterValueChanged) {
            fFilterValueChanged = false;
            fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Detected_Changed_Filter",
            ""));
            return true;
        } else return false;
    }
    
    /**
     * Indicates whether the compiler settings have changed or not
     */
    
    private boolean syncDirectives() {
        fFeedback.debug("Syncing up directives");
        // Reference comparison: any replacement of the settings object counts as a change, even
        // one with identical content.
        if (fAutoProbe.getCompilerSettings() == fCompilerSettings){
            fFeedback.debug("Compiler Settings did not change");
            return false;
        }
        fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                "Detected_Changed_Directives",
        ""));
        fFeedback.debug("Compiler Settings changed");
        return true;
    }
    
    private void redefineAllClasses(){
        fFeedback.debug("redefining classes");
        fRedefinitionInProgress = true;
        
        // The baseline still advances here, so a settings change seen while the filter is empty is
        // not reported again on later ticks.
        if (fRedefineNone){
            fCompilerSettings= fAutoProbe.getCompilerSettings();
            fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Nothing_Redefined",
            ""));
            fRedefinitionInProgress = false;
            return;
        }
        // Each loaded class is checked against both the exclusion rules and the filter;
        // redefineClass handles failures for single classes itself, so one failing class does not
        // stop the loop.
        Class[] classes = fInstrumentation.getAllLoadedClasses();
        try {
            for (int i =0 ; i < classes.length; i++){
                Class cls = classes[i];
                boolean redefine = redefine(cls,fAutoProbe.getCompilerSettings()) 
                					&& passesFilter(cls);
                
                if (redefine) {
                	redefineClass(cls);                    
                }
            }
        } catch (Exception e){
            fFeedback.debug(e);
        } finally {
            fCompilerSettings= fAutoProbe.getCompilerSettings();
            fRedefinitionInProgress = false;
            
        }                
    }
    /**
     * Check if the current class passes the includes filter
     * @param cls
     * @return
     */
    private boolean passesFilter(Class cls){    
        if (fRedefineAll) return true;
        synchronized(fInstrumentSet){            
            Iterator itr = fInstrumentSet.iterator();
            while (itr.hasNext()){
            	String packageFormat = (String)itr.next(); 
            	// Prefix match on the fully qualified name, so "a.b" also accepts a class named
            	// "a.bc.D".
            	if (cls.getName().startsWith(packageFormat)) {
            		return true;
            	}
            }
        }
        return false;
    }
    
    private boolean redefine(Class cls,DGCompilerSettings newSettings) {
    	// A null class loader means a bootstrap class; returning here also keeps the later loader
    	// lookups from dereferencing null.
    	if (cls.getClassLoader() == null) return false;
        if (cls.isArray()) return false;			
        if (cls.isInterface()) return false;
        
        if (cls.getName().startsWith("java.") 		|| //$NON-NLS-1$
        	cls.getName().startsWith("com.sun") 	|| //$NON-NLS-1$
        	cls.getName().startsWith("sun.reflect")	|| //$NON-NLS-1$
        	cls.getName().startsWith("$")) return false; //$NON-NLS-1$
        
        
        if (fAvoidSystemClassLoader){
            if (cls.getClassLoader() == ClassLoader.getSystemClassLoader())
                return false;
        }
        
        // A class is skipped when the filters of both the previous and the new settings skip it; a
        // class that either settings object does not skip goes on to the loader check.
        if (fCompilerSettings.getFilter().shouldSkip(cls.getName())
        		&& newSettings.getFilter().shouldSkip(cls.getName())) {
            return false;
        }
        
        // Compares the runtime class name of the class's loader with the avoid list.
        if (fAvoidClassLoaderSet.contains(cls.getClassLoader().getClass().getName())) return false;
        return true;
    }
    
    
    /**
     * The bytes come from the class loader's resource copy of the class file; a null result, from
     * the size limit, skips the class, and each failure is logged rather than thrown.
     */
    private void redefineClass(Class cls) {	
    	byte[] classBytes = null;
    	try {
    	    classBytes = getBytesForClass(cls);
    	    if (classBytes != null) {
    	        ClassDefinition classDef = new ClassDefinition(cls,classBytes);
    	        if (fFeedback.isDebugEnabled())
    	            fFeedback.debug(new StringBuffer().append("Redefining class -").append(cls.getName()).toString());
    	        fInstrumentation.redefineClasses(classDef);
    	    }
    	}
    	catch (ClassNotFoundException e) {
    	    fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Class_Redefine_Failed",
            ""), e); //$NON-NLS-1$	        
    	}
    	catch (UnmodifiableClassException e) {
    		fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString(
                    "Class_Redefine_Failed",
            ""), e); //$NON-NLS-1$	        
    	}
    	catch (IOException e) {
    		fFeedback.debug(new StringBuffer().append(
    			    "Could not obtain class bytes for the class -").append(cls.getName()).toString(),
    			    e); //$NON-NLS-1$
    	}
    	catch (Throwable e) {
    	    fFeedback.debug(new StringBuffer().append(
    	        "Re-define failed for class-").append(cls.getName()).toString(),
    	        e);
    	}
    }
    
    private byte[] getBytesForClass(Class cls) throws IOException {
        fFeedback.debug(new StringBuffer().append("getting bytes for class -").append(cls.getName()).toString());
        InputStream is = null;
        ClassLoader classLoader = cls.getClassLoader();
        // E.g. a.b.C$D becomes the resource path a/b/C$D.class.
        String path = new StringBuffer().append(cls.getName().replace(kDotSeparator, kJarSeparator)).append(kClassExtension).toString();
        fFeedback.debug(new StringBuffer().append("searching for path -").append(path).toString());
        try {
            is = classLoader.getResourceAsStream(path);
            // A missing resource becomes an IOException, which redefineClass logs at debug level.
            if (is == null) throw new IOException("input stream null");
            byte[] classBytes = getBytesForClass(is);	
            return classBytes;
        } finally {
            try {
             is.close();
            } catch (Exception ignore) {}
        }
    }	
    
    private byte[] getBytesForClass(InputStream is) throws IOException {	
        ByteArrayOutputStream baos = null;
        try {
            baos  = new ByteArrayOutputStream();
            byte[] byteArray = new byte[2048];
            // number of 2048 byte blocks read; 512 blocks make one megabyte
            int counter = 0;
        	// Loops until read returns no bytes; counter counts reads, not full blocks, because a
        	// read may return fewer than 2048 bytes.
        	for (int i = is.read(byteArray); i > 0; i = is.read(byteArray)) {	
                // The check runs before each write, so with the default limit of 512 up to 513
                // reads are buffered, and a 514th read with data makes the method return null.
                if (counter >fClassFileSizeLimit){
                    fFeedback.debug (new StringBuffer().append("Cannot read Class File bigger than configured size - ")
                                        .append(fClassFileSizeLimit/512)
                                        .append("MB").toString());
                   return null;
                }
                baos.write(byteArray, 0, i);
                counter ++;
        	}
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {}
        }
        byte[] retArray = baos.toByteArray();
        fFeedback.debug(
            new StringBuffer()
        				.append("returning byte array of length ->")
        				.append(retArray.length).toString());
        return retArray;
    }
        	
    
    
    
	private final class DirectivesSyncBehavior implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			// Skips ticks that overlap a running pass.
			if (fRedefinitionInProgress){
				return;
			}
            // Both checks run before the OR, so on every tick the filter flag is cleared and the
            // settings comparison is logged.
            boolean needRedefineFromFilter = monitorFilterValue();
            boolean needRedefineFromSettings = syncDirectives();
            
            if (needRedefineFromFilter || needRedefineFromSettings){
                redefineAllClasses();
            }
		}
	}
}
