/*
 * Traces servlet requests that carry SiteMinder web-agent headers. On the outermost traced call
 * per thread, startTrace reads the request's headers reflectively through MethodCache and copies a
 * correlation GUID header into a request attribute. It then parses the perf-counter header into
 * PerfData, queues a transaction trace when the request exceeded the threshold, and hands the data
 * to MetricReporter. The threshold and the reporting switch are read from agent properties at
 * construction and refreshed by configuration listeners. A thread-local depth counter, raised in
 * startTrace and lowered in finishTrace, keeps nested calls from repeating the work.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public final class SMWebAgentTracer extends ASingleInstanceTracerFactory {

    static final String kModuleName = "SMTracer";
    static final Module kModule = new Module(kModuleName);

    /**
     * Compared against end minus start from the header in reportTrace; the property below
     * overrides it and is re-read on configuration change.
     */
    static final int kDefaultSMTraceThreshold = 5000; // 5 seconds
    static final String kAgentProfileProperty_SMTraceThresholdKey = "introscope.agent.siteminderwebagent.tracethreshold";
    static final String kSMPrefix = "SiteMinder PowerPack|Web Agents|";
    
    /**
     * When false, the perf-counter header is never read, so startTrace stops after GUID
     * correlation and produces neither traces nor metrics.
     */
    static final boolean kDefaultSMReportData = true; 
    static final String kAgentProfileProperty_SMReportSMDataKey = "introscope.agent.siteminderwebagent.reportdata";
    
    //Instance level properties
    private int fTraceThreshold;
    private boolean fReportData;
    private final MethodCache fMethodCache;
    private final MetricReporter fMetricReporter;
 
    /**
     * Shared by all instances; supplies a new correlation GUID when the request has none.
     */
    private final static GUIDKeyGenerator g_keyGenerator = GUIDKeyGenerator.getInstance();

    /**
     * Per-thread nesting depth; each thread gets its own counter starting at 0, so no locking is
     * needed.
     */
    private static ThreadLocal sStackDepthLocal = new ThreadLocal() { 
        public Object initialValue() { return new MutableInteger(); }
     };    
     
    /**
     * 
     * @param agent
     *            IAgent
     * @param parameters
     *            attributes from configuration
     * @param probe
     *            the parent ProbeIdentification
     * @param sampleTracedObject
     *            a sample object from probe match; can be null or a default
     *            constructed object if needed
     */
    public SMWebAgentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // Initial value; the listener registered next replaces it whenever the agent configuration
        // changes.
        fTraceThreshold = agent.IAgent_getIndexedProperties().getIntProperty(
                kAgentProfileProperty_SMTraceThresholdKey, kDefaultSMTraceThreshold);
        agent.addConfigurationListener(new IConfigurationListener() {
            public void onChange(IndexedProperties props) {
                fTraceThreshold = props.getIntProperty(kAgentProfileProperty_SMTraceThresholdKey,
                        kDefaultSMTraceThreshold);
            }
        });
        fReportData = agent.IAgent_getIndexedProperties().getBooleanProperty(
                kAgentProfileProperty_SMReportSMDataKey, kDefaultSMReportData);
        agent.addConfigurationListener(new IConfigurationListener() {
            public void onChange(IndexedProperties props) {
                fReportData = props.getBooleanProperty(kAgentProfileProperty_SMReportSMDataKey,
                        kDefaultSMReportData);
            }
        });
        fMethodCache = new MethodCache();
        fMetricReporter = new MetricReporter();
    }

    /**
     * Called when tracer starts.
     * 
     * @param tracerIndex
     *            index of the traced method invocation
     * @param data
     *            details of the traced method invocation
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        MutableInteger stackDepth = (MutableInteger)sStackDepthLocal.get();
        // The depth is raised before any early return so that the matching finishTrace decrement
        // always balances it, the error paths below included.
        stackDepth.inc();
        //there is no need to proceed if we are nested.
        if (stackDepth.getValue() > 1) return;
        
        String waPerfCountersStr = null;
        String path = null;
        String guidHeader = null;
        try {
            Object request = data.getInvocationParameterAsObject(0);
            // The servlet interface is loaded through the request object's own class loader, so it
            // resolves as the application sees it; a null first parameter throws here and ends the
            // call through the catch.
            Class requestClass = fMethodCache.getCachedClass("javax.servlet.http.HttpServletRequest", request.getClass().getClassLoader());
            
            if (fReportData) 
                waPerfCountersStr = (String) fMethodCache.getCachedMethod(requestClass, "getHeader", new Class[]{String.class}, "HTTPServletRequest_getHeader")
                    .invoke(request, new Object[]{"sm-wa-perf-counters"});
            
            // Read whatever fReportData is; both getHeader calls share one cache key because they
            // reflect the same method.
            guidHeader = (String) fMethodCache.getCachedMethod(requestClass, "getHeader", new Class[]{String.class}, "HTTPServletRequest_getHeader")
                .invoke(request, new Object[]{"x-wily-guid"});
            
            // The request URI is fetched only for the debug message below.
            if (getModuleFeedback().isDebugEnabled(kModule))
                path = (String) fMethodCache.getCachedMethod(requestClass, "getRequestURI", null, "HTTPServletRequest_getRequestURI")
                    .invoke(request, null);
        } catch (Throwable t) {
            getModuleFeedback().error(kModule, "Error reading http header:" + t.getLocalizedMessage());
            getModuleFeedback().debug(kModule, "Error reading http header:" + t.getLocalizedMessage(), t);
            // Any reflection failure abandons the request with no correlation, trace or metrics.
            return;
        }
        if (getModuleFeedback().isDebugEnabled(kModule)) {
            getModuleFeedback().debug(kModule, "RequestURI=" + path + ", sm-wa-perf-counters=" + waPerfCountersStr);
        }
        
        // A non-blank GUID header is stored as a request attribute before reportTrace runs, so
        // reportTrace reuses it instead of generating a new one; failures here are logged and
        // processing goes on.
        if (guidHeader != null && guidHeader.trim().length() > 0) {
            try {
                correlateTrace(data, guidHeader);
            }
            catch (Throwable t) {
                getModuleFeedback().error(kModule, "Error correlating traces:" + t.getLocalizedMessage());
                getModuleFeedback().debug(kModule, "Error correlating traces:" + t.getLocalizedMessage(), t);
            }
        }
        
        if (waPerfCountersStr == null) {
            return;
        }
        
        PerfData perfData = null;
        try {
            // A parse failure, such as a non-numeric field, skips both the trace and the metrics.
            perfData = parseSMHeader(waPerfCountersStr);
        } catch (Throwable t) {
            getModuleFeedback().warn(kModule, "Invalid format for sm-wa-perf-counters header: " + waPerfCountersStr);
            getModuleFeedback().debug(kModule, "Invalid format for sm-wa-perf-counters header: " + waPerfCountersStr, t);
            return;
        }
        try {
            // Trace errors are logged but do not stop the metric reporting below.
            reportTrace(data, perfData);
        }
        catch (Throwable t) {
            getModuleFeedback().error(kModule, "Error generating SM Web Agent trace:" + t.getLocalizedMessage());
            getModuleFeedback().debug(kModule, "Error generating SM Web Agent trace:" + t.getLocalizedMessage(), t);
        }

        // The traced component's blame snapshot is passed to MetricReporter for the counters whose
        // flag is not 1.
        BlameStackSnapshot snapShot = getComponentTracer().getSnapshot(data.getComponentNameAt(tracerIndex));
        
        fMetricReporter.reportData(getDataAccumulatorFactory(), perfData, snapShot);
    }

    /**
     * Called when tracer finishes.
     * 
     * @param tracerIndex
     *            index of the traced method invocation
     * @param data
     *            details of the traced method invocation
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        MutableInteger stackDepth = (MutableInteger)sStackDepthLocal.get();
        // Every finish decrements, mirroring the unconditional increment in startTrace, so the
        // outermost call returns the thread to depth 0.
        stackDepth.dec();
        //there is no need to proceed if we are nested.
        if (stackDepth.getValue() > 0) return;
    }
    
    /**
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
     *      ITracerFactory.ITracerFactory_getReentrancyLevel()
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
     */
    public boolean ITracerFactory_isShutoff() {
        // Always false: the tracer never reports itself shut off.
        return false;
    }
    
    /**
     * Splits on commas and feeds each piece to PerfData.setValue with its zero-based position;
     * "h,10,20" gives setValue(0,"h"), (1,"10") and, after the loop, (2,"20"). Empty pieces from
     * adjacent commas fail to parse at numeric positions, and a string without commas sets only
     * the host.
     */
    private PerfData parseSMHeader(String s) {
        PerfData perfData = new PerfData();
        int i = 0;
        String sub = null;
        char delimiter = ',';
        int j = s.indexOf(delimiter);
        int substrIndex = 0;
        while (j >= 0) {
            sub = s.substring(i, j);
            perfData.setValue(substrIndex++, sub);
            i = j + 1;
            j = s.indexOf(delimiter, i);
        } 
        // The text after the last comma, or the whole string if there is none, is the final field;
        // this guarantees that field 0, and so the host, is always set.
        sub = s.substring(i);
        perfData.setValue(substrIndex++, sub);
        return perfData;
    }

    
    /**
     * Stores the incoming GUID header under the x-wily-guid request attribute, where reportTrace
     * looks for it.
     */
    private void correlateTrace(InvocationData invocationData, String guid) 
                    throws IllegalArgumentException, SecurityException, 
                    IllegalAccessException, InvocationTargetException, 
                    NoSuchMethodException, ClassNotFoundException {
        Object request = invocationData.getInvocationParameterAsObject(0);
        Class requestClass = fMethodCache.getCachedClass("javax.servlet.http.HttpServletRequest", request.getClass().getClassLoader());
        fMethodCache.getCachedMethod(requestClass, "setAttribute", new Class[]{String.class, Object.class}, "HTTPServletRequest_setAttribute")
            .invoke(request, new Object[]{"x-wily-guid", guid});
    }
    
    
    private void reportTrace(InvocationData invocationData, PerfData perfData) 
        throws IllegalArgumentException, SecurityException, IllegalAccessException, 
        InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        // Requests faster than the threshold produce no trace; with the default 5000, start 100
        // and end 5200 give 5100 and are traced, while end 5099 is not.
        if (perfData.endTime - perfData.startTime < fTraceThreshold) { 
            return;
        }
        Object request = invocationData.getInvocationParameterAsObject(0);
        Class requestClass = fMethodCache.getCachedClass("javax.servlet.http.HttpServletRequest", request.getClass().getClassLoader());
        String guid = (String) fMethodCache.getCachedMethod(requestClass, "getAttribute", new Class[]{String.class}, "HTTPServletRequest_getAttribute")
            .invoke(request, new Object[]{"x-wily-guid"});
        // With no correlated GUID, a new key is generated and stored back on the request so that
        // later readers of the attribute see the same value.
        if (guid == null || guid.length() <= 0 ) {
            guid = g_keyGenerator.generateKey();
            fMethodCache.getCachedMethod(requestClass, "setAttribute", new Class[]{String.class, Object.class}, "HTTPServletRequest_setAttribute")
                .invoke(request, new Object[]{"x-wily-guid", guid});
        }
        // Trace parameters; only the GUID is included when the header lacked the monitoring
        // fields.
        Map map = new HashMap();
        map.put("CorGUID",guid);
        if (perfData.monitoringOn) {
            map.put("Web Server Host", perfData.host);
            map.put("IsProtected Operation Time", String.valueOf(perfData.isProtectedTime));
            map.put("Login Operation Time", String.valueOf(perfData.loginTime));
            map.put("Validation Operation Time", String.valueOf(perfData.validationTime));
            map.put("Authorize Operation Time", String.valueOf(perfData.authorizeTime));
            map.put("Resource Cache Hit", String.valueOf(perfData.resourceCacheHit == 1));
            map.put("UserSession Cache Hit", String.valueOf(perfData.userSessionCacheHit == 1));
        }
        // The component name uses the same colon-to-underscore host form as the metrics, with
        // start time and duration taken from the header.
        TransactionComponentData tcData = new TransactionComponentData(
                "SiteMinder|Web Agents|" + perfData.host.replace(':', '_'), perfData.startTime, 
                perfData.endTime - perfData.startTime, map);
        getAgent().IAgent_queueEvent(tcData);
 
    }
    
    
    /**
     * Mutable counter held in the thread-local, so the depth can change without replacing the
     * stored object.
     */
    private static final class MutableInteger {
        private int i;
        
        public MutableInteger() { i = 0;}
        
        public MutableInteger(int initVal) { i = initVal;}
        
        public void inc() { i++; }
        
        public void dec() { i--; }
        
        public int getValue() { return i; }
        
        public void clear() { i = 0; }
    }
}
