/*
 * Instruments servlet calls and writes two response headers built from TranInfoPayload objects. On
 * entry, only the outermost traced call on a thread does the work. It finds or creates a
 * correlation GUID, writes it as the info header and adds it as a root parameter. It then builds a
 * servlet payload holding the servlet class name, local IP and agent identity, stores it in the
 * InvocationData and writes a first servlet header. On exit it reads that payload back, adds the
 * elapsed time and the sorted backend list from the thread's DecoratorBackendFeature, and writes
 * the servlet header again. Every header write goes through reflection and happens only when
 * isCommitted returns false.
 */
package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.servletheaderdecorator.common.GUIDUtilsReflected;
import com.dorratra.introscope.agent.servletheaderdecorator.common.MutableInteger;
import com.dorratra.introscope.agent.servletheaderdecorator.common.PPSimpleTracer;
import com.dorratra.introscope.agent.servletheaderdecorator.common.SimpleMethodCache;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Decorates servlet responses with the x-wily-info and x-wily-servlet headers.
 */
public class ServletHeaderDecorator
extends PPSimpleTracer
{
    private static final boolean g_kbDebugMsg = false;
    /**
     * Key that links startTrace and finishTrace: the servlet payload is stored under it on entry
     * and read back on exit, so both sides must use the same string.
     */
    private static final String kstTranInfoParamName = "com.dorratra.decorator.traninfo";
    
    static final String kstAgentProfileProperty_Enabled = "introscope.agent.decorator.enabled";
    static final String kstAgentProfileProperty_Security = "introscope.agent.decorator.security";
    /**
     * Accepted values of the security property; init_security maps them to the mode numbers passed
     * to TranInfoPayload.setEncoding, and any other value disables the decorator.
     */
    static final String kstDecoratorSecurity_Clear = "clear";
    static final String kstDecoratorSecurity_Base64 = "base64";
    static final String kstDecoratorSecurity_Encrypt1 = "encrypted";
    static final String kstDecoratorSecurity_Obfuscated = "obfuscated";
    
    /**
     * Indexes into methodNames and overrideClassName that serve as keys for the method cache, so
     * each constant must match its array position.
     */
    public static final int kiMethod_getAttribute = 0;
    public static final int kiMethod_setAttribute = 1;
    public static final int kiMethod_IAgent_getName = 2;
    public static final int kiMethod_IAgent_getHostProcessAgentTriplet = 3;
    public static final int kiMethod_setHeader = 4;
    public static final int kiMethod_isCommitted = 5;
    
    public static final String[] methodNames = {
        "getAttribute", //0
        "setAttribute", //1
        "IAgent_getName", //2
        "IAgent_getHostProcessAgentTriplet", //3
        "setHeader", //4
        "isCommitted", //5
    };
    /**
     * Runs parallel to methodNames; the two agent methods have null entries, so no override class
     * name is supplied for them.
     */
    public static final String[] overrideClassName = {
        "javax.servlet.http.HttpServletRequest",
        "javax.servlet.http.HttpServletRequest",
        null,
        null,
        "javax.servlet.http.HttpServletResponse",
        "javax.servlet.http.HttpServletResponse",
    };
    
    private static boolean g_bInitialized = false;
    /**
     * These settings are static and shared by all instances; enabled defaults to true, so a
     * missing property leaves the decorator on.
     */
    private static boolean g_bEnabled = true;
    private static int g_iSecurityMode = 0;
    /**
     * Once it leaves 0, the choice between the two methods is cached for the class, so the
     * reflective presence check runs only until it is decided.
     */
    private static int g_iGetAgentNameState = 0;  //0 unchecked, 1 getName, 2 agentTriplet, -1 neither
    
    /**
     * Per-thread nesting counter that limits header work to the outermost traced call on each
     * thread.
     */
    private static ThreadLocal stackDepthLocal;
    private static final DecoratorBackendFeatureFactory g_backendFeatureFactory = new DecoratorBackendFeatureFactory();
    
    public ServletHeaderDecorator(IAgent agent, AttributeListing attributes, ProbeIdentification probeId, Object tracerArgument) throws AgentNotAvailableException {
        super(agent, attributes, probeId, tracerArgument);
        // Each instance registers the same static factory, so the blame stack's features on a
        // thread are the DecoratorBackendFeature that addBackends later reads.
        agent.getBlameStackFeatureAdministrator().registerFeatureFactory(g_backendFeatureFactory);
    }
    
    public String getTracerName() {
        return kstTracerName;
    }
    
    /**
     * Local host address is looked up lazily for each instance; it stays null after an
     * UnknownHostException, so the lookup is tried again on the next call.
     */
    String serverIp = null;
    
    static {
        // Builds the reflective method cache from the two parallel arrays, with one slot for each
        // entry of methodNames.
        m_methodCache = new SimpleMethodCache(ServletHeaderDecorator.methodNames.length, ServletHeaderDecorator.methodNames, ServletHeaderDecorator.overrideClassName);
        stackDepthLocal = new ThreadLocal() { public Object initialValue() { return new MutableInteger(); } };
    }
    
    /**
     * Security is read only when enabled, and init_security can still turn the decorator off.
     */
    private void init(IAgent agent) {
        
        init_enabled(agent);
        if (!g_bEnabled) 
            return;
        
        init_security(agent);
    }
    
    private void init_enabled(IAgent agent) {
        try {
            String enabledString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Enabled);
            // A missing or empty value leaves g_bEnabled unchanged; otherwise Boolean.valueOf
            // gives true only for "true" in any case, so a value such as "yes" disables the
            // decorator.
            if (enabledString==null || enabledString.length()==0) {
                return;
            }
            g_bEnabled = Boolean.valueOf(enabledString).booleanValue();
        }catch (Exception ex) {
            agent.IAgent_safeReportError("Decorator: " + getTracerName()+ ": Could not check for global Decorator shutoff", ex);
        }
    }
    
    private void init_security(IAgent agent) {
        try {
            // Defaults to "clear", so an absent property gives mode 0; an empty string returns
            // early and leaves the mode as it was.
            String securityString = agent.IAgent_getIndexedProperties().getProperty(kstAgentProfileProperty_Security, kstDecoratorSecurity_Clear);
            if (securityString==null || securityString.length()==0) {
                return;
            }
            // Matching is exact and case-sensitive, so "Clear" falls to the else branch and
            // disables the decorator.
            if (securityString.equals(kstDecoratorSecurity_Clear)) {
                g_iSecurityMode = 0; 
            }else if (securityString.equals(kstDecoratorSecurity_Obfuscated)) {
                g_iSecurityMode = 1;
            }else if (securityString.equals(kstDecoratorSecurity_Base64)) {
                g_iSecurityMode = 3;
            }else if (securityString.equals(kstDecoratorSecurity_Encrypt1)) {
                g_iSecurityMode = 2;
            }else {
                agent.IAgent_safeReportError("Decorator: " + getTracerName()+ ": Invalid Decorator security mode. Disabling Decorator.", null);
                g_bEnabled = false;
            }
        } catch (Exception ex) {
            agent.IAgent_safeReportError("Decorator: " + getTracerName() + ": Could not get Decorator security mode. Disabling Decorator.", ex);
            g_bEnabled = false;
        }
    }

    /**
     * Nested calls are filtered by stackDepthLocal in startTrace and finishTrace rather than by
     * this level.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    
    
    /**
     * Runs init while g_bInitialized is false, so the enabled and security settings can change
     * between calls.
     */
    public void ITracer_startTrace(int argCount, InvocationData invocationInfo) {
        if (!g_bInitialized) {
            init(getAgent());
        }
        if (!g_bEnabled) {
            return;
        }
        //tracking depth and filtering out re-entrancy
        MutableInteger stackDepth =  (MutableInteger)ServletHeaderDecorator.stackDepthLocal.get();
        // Incrementing before the depth check keeps the counter balanced with finishTrace's
        // decrement. For example, a probed servlet that forwards to another probed servlet reaches
        // depth 2, and the inner call returns here.
        stackDepth.inc();
        if (stackDepth.getValue() > 1) {
            return;
        }
        
        // Start time belongs to the outermost call; finishTrace reads the elapsed time from it.
        invocationInfo.storeWallClockStartTime();
        
        //get response for future reference
        Object response = getParameter(invocationInfo, 1);
        
        TranInfoPayload infoPayload = new TranInfoPayload();

        //add correlation ID
        Object request = getParameter(invocationInfo, 0);
        // Reuses a GUID already carried by the request or response, or generates one and sets it;
        // the same value feeds both the info header and the CorGUID root parameter.
        String guidString = GUIDUtilsReflected.findOrGenerateAndSetGuidWithReflection(request, response, invocationInfo);
        infoPayload.addParameter(0, guidString);

        //Set the correlation ID in the response header.
        try {
            // If writing the header fails, the root parameter is skipped too, because both calls
            // share one try block.
            setResponseHeader(response, infoPayload, invocationInfo, "x-wily-info");
            
            //add GUID to CBT header decorator
            ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
            IBlameStack stack = invocationInfo.getStack(componentTracer, false);
            componentTracer.addRootParameter(stack, "CorGUID", guidString);
        }catch (ThreadDeath td) {
            throw td;
        }catch (Throwable t) {
            getAgent().IAgent_getModuleFeedback().error ("SHD: " + getTracerName() + ": error in setting WilyInfo header", t);
        }

        TranInfoPayload servletPayload = new TranInfoPayload();
        // Only the servlet payload takes the configured security mode; the info payload above is
        // never given an encoding.
        servletPayload.setEncoding(g_iSecurityMode);
        
        //servlet details -- the servlet name is the runtime simple class name of the probed class
        ProbeIdentification pid = invocationInfo.getProbeInformation().getProbeIdentification();
        // Uses the runtime class, so a subclass of the probed servlet reports its own name.
        String servletName = pid.getRuntimeSimpleClassName();
        servletPayload.addParameter(3, servletName);

        //now insert local server IP
        try {
            if (serverIp==null) {
                serverIp = InetAddress.getLocalHost().getHostAddress();
            }
            servletPayload.addParameter(1, serverIp);
        }catch (UnknownHostException ex) {
            getAgent().IAgent_getModuleFeedback().error ("SHD: " + getTracerName() + ": Could not figure out my own IP", ex);
        }

        //now insert AGENT NAME so that downstream tiers know where we are coming from
        if (g_iGetAgentNameState == 0) {
            //try to invoke getAgentProcessTriplet, else fall back to getName
            boolean present_getTriplet = isMethodPresent(getAgent(), kiMethod_IAgent_getHostProcessAgentTriplet, kEmptyClassArray);
            boolean present_getName = isMethodPresent(getAgent(), kiMethod_IAgent_getName, kEmptyClassArray);
            // The triplet method is preferred over getName; when neither is present the state is
            // -1 and the switch below adds nothing.
            if (present_getTriplet) {
                g_iGetAgentNameState = 2;
            }else if (present_getName) {
                g_iGetAgentNameState = 1;
            }else {
                g_iGetAgentNameState = -1;
            }
        }
        switch (g_iGetAgentNameState) {
        case 1:
            {
                String agentName = (String)getObjectResult(getAgent(), null, kiMethod_IAgent_getName);
                if (agentName != null && agentName.length() > 0) {
                    servletPayload.addParameter(2, agentName);
                }
            }
            break;
            
        case 2:
            {
                // Elements 0 and 1 go to slots 9 and 10 and element 2 to slot 2, the slot getName
                // fills in state 1; null or empty elements are left out.
                String[] agentTriplet = (String[])getObjectResult(getAgent(), null, kiMethod_IAgent_getHostProcessAgentTriplet);
                if (agentTriplet==null) {
                    break;
                }
                if (agentTriplet[0] != null && agentTriplet[0].length() > 0) {
                    servletPayload.addParameter(9, agentTriplet[0]);
                }
                if (agentTriplet[1] != null && agentTriplet[1].length() > 0) {
                    servletPayload.addParameter(10, agentTriplet[1]);
                }
                if (agentTriplet[2] != null && agentTriplet[2].length() > 0) {
                    servletPayload.addParameter(2, agentTriplet[2]);
                }
            }
            break;
        }
        
        // Stored before the header write, so finishTrace still finds the payload if that write
        // fails.
        invocationInfo.put(kstTranInfoParamName, servletPayload);
        
        //now, write a preliminary x-wily-servlet with the servlet parameters, then write the final x-wily-servlet details upon exit
        try {
            // setHeader replaces any earlier value, so the exit write overrides this one if the
            // response is still uncommitted; if it commits during the call, this version is the
            // one sent.
            setResponseHeader(response, servletPayload, invocationInfo, "x-wily-servlet");
        }catch (ThreadDeath td) {
            throw td;
        }catch (Throwable t) {
            getAgent().IAgent_getModuleFeedback().error ("SHD: " + getTracerName() + ": error in setting WilyServlet header (startTrace)", t);
        }
    }
    
    /**
     * Does not call init, so it depends on the settings startTrace has already loaded.
     */
    public void ITracer_finishTrace(int traceFlags, InvocationData invocationInfo) {
        if (!g_bEnabled) {
            return;
        }
        //tracking depth and filtering out re-entrancy
        MutableInteger stackDepth =  (MutableInteger)ServletHeaderDecorator.stackDepthLocal.get();
        stackDepth.dec();
        // Only the call that brings the counter back to zero, the outermost one, writes the final
        // header.
        if (stackDepth.getValue() > 0) {
            return;
        }

        //get response for future reference
        Object response = getParameter(invocationInfo, 1);
        
        TranInfoPayload payload = (TranInfoPayload)invocationInfo.get(kstTranInfoParamName);
        // A missing payload is reported and no header is written.
        if (payload==null) {
            getAgent().IAgent_getModuleFeedback().error("SHD: " + getTracerName() + ": cannot fetch TranInfoPayload from invocationData.  This means startTrace and finishTrace aren't communicating properly.");
            return;
        }

        //set servlet response time
        String servletResponseTime = String.valueOf(invocationInfo.getWallClockElapsedTimeAsInt());
        // addBackends runs outside any try block, so an exception from recordBackend leaves
        // finishTrace and the final header is not written.
        payload.addParameter(4, servletResponseTime);
        
        //set backends
        addBackends(payload);
        
        //now, write the final x-wily-servlet details
        try {
            setResponseHeader(response, payload, invocationInfo, "x-wily-servlet");
        }catch (ThreadDeath td) {
            throw td;
        }catch (Throwable t) {
            getAgent().IAgent_getModuleFeedback().error ("SHD: " + getTracerName() + ": error in setting WilyServlet header (finishTrace)", t);
        }
    }
    
    /**
     * Joins the thread's tracked backends into "host:port" entries, comma-separated, in TreeSet
     * order. For example, {("db",5432), ("api",80)} becomes "api:80,db:5432". With no backends
     * recorded, slot 8 still gets an empty string.
     */
    private void addBackends (TranInfoPayload payload) {
        StringBuffer backendListBuf = new StringBuffer ();

        DecoratorBackendFeature decoFeature = DecoratorBackendFeatureFactory.getFeatureForCurrentThread();
        // Records the most recent frame before reading the set, so a backend from the last frame
        // is included even when no later pop reported it.
        decoFeature.recordBackend();
        TreeSet backendSet = decoFeature.getTrackedBackends();
        
        if (backendSet != null) {
            Iterator iter = backendSet.iterator();
            boolean firstFlag = true;
            while (iter.hasNext()) {
                if (firstFlag) {
                    firstFlag = false;
                }else {
                    backendListBuf.append (',');
                }
                TrackedBackendInfo curElem = (TrackedBackendInfo)iter.next();
                backendListBuf.append (curElem.getHost());
                backendListBuf.append (':');
                backendListBuf.append (curElem.getPort());
            }
        }
        payload.addParameter(8, backendListBuf.toString());
    }
    
    /**
     * Calls setHeader(String, String) through reflection, but only when isCommitted returns false.
     * Crypto exceptions are reported and swallowed, while any other exception goes back to the
     * caller, which logs it.
     */
    private void setResponseHeader(Object response, TranInfoPayload payload, InvocationData invocationInfo, String headerName) throws Exception {
        Object[] argArray = new Object[2];
        Class[] argClassArray = new Class[2];
        
        argArray[0] = headerName;
        argClassArray[0] = String.class;
        argClassArray[1] = String.class;
        
        Object[] isCommittedArgArray = new Object[0];
        Class[] isCommittedClassArray = new Class[0];
        
        //do the secure encrypt and pack, and fire it!
        
        try {
            // The payload is serialised before the commit check, so encoding errors are reported
            // even when the header would not be written.
            argArray[1] = payload.toPayloadString();
            
            Boolean isCommittedResult = invokeReturnsBoolean(response, invocationInfo, kiMethod_isCommitted, isCommittedArgArray, isCommittedClassArray);
            if (isCommittedResult.booleanValue()==false) {
                invokeReturnsVoid(response, invocationInfo, kiMethod_setHeader, argArray, argClassArray);
            }
        } catch (InvalidKeyException e) {
            AgentShim.handleError(getTracerName()+": Invalid key.", e);
        } catch (UnsupportedEncodingException e) {
            AgentShim.handleError(getTracerName()+": Unsupported encoding.", e);
        } catch (NoSuchAlgorithmException e) {
            AgentShim.handleError(getTracerName()+": No such algorithm.  Your JCE provider does not support the required algorithms.  Try clear text mode.", e);
        } catch (InvalidParameterSpecException e) {
            AgentShim.handleError(getTracerName()+": Invalid parameter spec.", e);
        } catch (InvalidAlgorithmParameterException e) {
            AgentShim.handleError(getTracerName()+": Invalid algorithm parameter.", e);
        } catch (Exception e) {
            String exceptionName = e.getClass().getName();
            // The javax.crypto exceptions are matched by exact class name, so a subclass of one of
            // them is rethrown instead of reported.
            if (exceptionName.equals("javax.crypto.BadPaddingException")) {
                AgentShim.handleError(getTracerName()+": Bad padding.", e);
            } else if (exceptionName.equals("javax.crypto.IllegalBlockSizeException")) {
                AgentShim.handleError(getTracerName()+": Illegal block size.", e);
            } else if (exceptionName.equals("javax.crypto.NoSuchPaddingException")) {
                AgentShim.handleError(getTracerName()+": No such padding.  Your JCE provider does not support the required padding.  Try clear text mode.", e);
            } else {
                throw e;
            }
        } 
    }
    
    /**
     * Returned by getTracerName and used as the prefix of every error message.
     */
    public static final String kstTracerName = "ServletHeaderDecorator";
}
