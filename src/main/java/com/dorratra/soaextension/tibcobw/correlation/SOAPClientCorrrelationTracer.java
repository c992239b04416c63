/*
 * When SOAP correlation insertion is enabled, the start of a traced outgoing call adds a
 * correlation header to the outgoing SOAP message. It resolves the TIBCO XML classes by name from
 * the traced object's class loader. It builds an element named WSCorIDSOAPHeader whose CorID
 * attribute holds the outgoing correlation id. It appends that element to the header block list of
 * the message taken from the message context in parameter 0. Finishing delegates to
 * ClientCorrelationTracer, and only when the same property is enabled. Checked reflection errors
 * are logged and swallowed, so the call proceeds without the header.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The SOAPClientCorrrelationTracer correlates outgoing Web Service SOAP requests by adding a custom SOAP Header
 * that carries the correlation ID. The SOAPServerCorrelationTracer reads that header on the receiving side.
 * Insertion is controlled by correlationSOAPInsertionEnabled().
 *
 */
public class SOAPClientCorrrelationTracer extends ClientCorrelationTracer {

    /**
     * Each name is loaded with Class.forName without initializing, from the invoked object's
     * loader. A name that loader cannot find raises ClassNotFoundException, which is logged.
     */
    private static final String C_ExpandedName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String C_XmlElementHelper = "com.tibco.xml.soap.helpers.XmlElementHelper";
    private static final String C_XmlCursor = "com.tibco.xml.data.cursor.XmlCursor";
    private static final String C_SoapMessage = "com.tibco.xml.soap.api.SoapMessage";
    private static final String C_ContextUtils = "com.tibco.spin.utils.ContextUtils";

    /**
     * Static caches shared by all instances. Outside container mode each is filled once, on first
     * use. In container mode each call resolves its own copies from the current loader, so they
     * always match the traced object's loader.
     */
    private static Class clazzExpandedName = null;
    private static Class clazzXmlElementHelper = null;
    private static Class clazzXmlCursor = null;
    private static Class clazzSoapMessage = null;
    private static Class clazzContextUtil = null;

    /**
     * Cached ExpandedName for the unqualified attribute "CorID", built through makeName. The
     * server tracer looks up headers by this attribute, not by the header's own name.
     */
    private static Object CorIDAttribute = null;
    /**
     * Cached qualified name of the header element, built from a namespace string and the local
     * name WSCorIDSOAPHeader.
     */
    private static Object expandedname = null;

    public SOAPClientCorrrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Converts the message to a string through a ContextUtils method named in KConstants and logs
     * it at debug. The caller supplies the SoapMessage class so that the reflective lookup matches
     * the parameter type. Errors are logged, and an InvocationTargetException logs only its
     * cause's message.
     */
    public void printSOAPMessage (Object soapMessage, InvocationData data, Class clazzSoapMessage, String comment) {
        try {
            Object soapMessageAsString = null;
            ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();
            Class contextUtilClass = clazzContextUtil;
            // In container mode the class is looked up on every call and the static cache is not
            // written, so a class loaded by one loader is never reused for another.
            if (BWObfuscationHelper.isContainer) {
                contextUtilClass = Class.forName(C_ContextUtils, false, loader);
            } else if (contextUtilClass == null) {
                // Outside container mode the first loaded class is stored and reused by every
                // later call and every instance.
                contextUtilClass = clazzContextUtil = Class.forName(C_ContextUtils, false, loader);
            }
            soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(contextUtilClass, KConstants.kM_ContextUtils_getSoapMessageAsString, new Class[]{clazzSoapMessage}, new Object[]{soapMessage});
            fLogger.debug("printSOAPMessage ::" + comment + "Outbound SoapMessage :" + soapMessageAsString);

        } catch (ClassNotFoundException bomb) {
            fLogger.error("printSOAPMessage :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (SecurityException bomb) {
            fLogger.error("printSOAPMessage :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalArgumentException bomb) {
            fLogger.error("printSOAPMessage :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (NoSuchMethodException bomb) {
            fLogger.error("printSOAPMessage :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalAccessException bomb) {
            fLogger.error("printSOAPMessage :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (InvocationTargetException bomb) {
            fLogger.error("printSOAPMessage :: InvocationTargetException" + bomb.getCause().getMessage());

        }
    }

    /**
     * Builds the correlation header and attaches it before the outgoing call runs. It returns at
     * once when insertion is disabled.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Stays false if an exception occurs before the debug check further down.
        boolean debug = false;
        // return if property is not set 
        if (!TibcoBWUtils.correlationSOAPInsertionEnabled())
            return;


        Object soapMsg = null;
        Object msgContext = null;
        List soapHeaders = null;
        try {
            // Every class below is resolved from this loader, the loader of the object whose
            // method is traced.
            ClassLoader loader = data.getInvocationObject().getClass().getClassLoader();

            Class expandedNameClass = clazzExpandedName;
            if (BWObfuscationHelper.isContainer) {
                expandedNameClass = Class.forName(C_ExpandedName, false, loader);
            } else if (expandedNameClass == null) {
                expandedNameClass = clazzExpandedName = Class.forName(C_ExpandedName, false, loader);
            }

            Class xmlElementHelperClass = clazzXmlElementHelper;
            if (BWObfuscationHelper.isContainer) {
                xmlElementHelperClass = Class.forName(C_XmlElementHelper, false, loader);
            } else if (xmlElementHelperClass == null) {
                xmlElementHelperClass = clazzXmlElementHelper = Class.forName(C_XmlElementHelper, false, loader);
            }

            Class xmlCursorClass = clazzXmlCursor;
            if (BWObfuscationHelper.isContainer) {
                xmlCursorClass = Class.forName(C_XmlCursor, false, loader);
            } else if (xmlCursorClass == null) {
                xmlCursorClass = clazzXmlCursor = Class.forName(C_XmlCursor, false, loader);
            }

            Class soapMessageClass = clazzSoapMessage;
            if (BWObfuscationHelper.isContainer) {
                soapMessageClass = Class.forName(C_SoapMessage, false, loader);
            } else if (soapMessageClass == null) {
                soapMessageClass = clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
            }

            Object corIdAttribute = CorIDAttribute;
            if (BWObfuscationHelper.isContainer) {
                // Same caching pattern as the classes: the attribute name is rebuilt on every call
                // in container mode, or built once and kept otherwise.
                corIdAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class}, new Object[]{"CorID"});
            } else if (corIdAttribute == null) {
                corIdAttribute = CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class}, new Object[]{"CorID"});
            }

            // Parameter 0 is the message context, and the SOAP message is taken from it through a
            // cached reflective getter.
            msgContext = data.getInvocationParameterAsObject(0);
            soapMsg = TibcoReflectionCache.getM_MessageContext_getSoapMessage(msgContext);

            Object headerName = expandedname;
            if (BWObfuscationHelper.isContainer) {
                headerName = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class, String.class}, new Object[]{"http://www.tracer.example/", "WSCorIDSOAPHeader"});
            } else if (headerName == null) {
                headerName = expandedname = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class, String.class}, new Object[]{"http://www.tracer.example/", "WSCorIDSOAPHeader"});
            }
            // The header block list is fetched reflectively. A null result means the element is
            // still built but never attached.
            Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMsg);
            Object soapHeadersObj = M_SoapMessage.invoke(soapMsg, KConstants.EMPTY_OBJECT_ARRAY);

            if (soapHeadersObj != null)
                soapHeaders = (List) soapHeadersObj;

            // Creates an empty element, then uses its cursor first to create the header element
            // under headerName and then to set the CorID attribute on it.
            Object corIdHeaderElement = TibcoBWUtils.invokeMethodOnClass(xmlElementHelperClass, KConstants.kM_XmlElementHelper_createXmlElement);
            Object xmlcursor = TibcoReflectionCache.getM_XinXmlElement_getXmlCursor(corIdHeaderElement);
            TibcoReflectionCache.getM_XmlCursor_createElement(xmlcursor, new Class[]{expandedNameClass, String.class, xmlCursorClass}, new Object[]{headerName, "WSCorIDSOAPHeader", null});

            SharedCrossProcessData cache = getComponentTracer().getCrossProcessDataCache();
            // The call is marked non-blocking before the outgoing correlation id is computed, in
            // the same order as ProcessCorrelationTracer.
            cache.markNextCrossProcessCallAsNonBlocking();
            // The attribute value is the outgoing correlation id in its stripped-for-header form.
            // The server side passes that string to CorrelationId(String, true).
            TibcoReflectionCache.getM_XmlCursor_setAttributeStringValue(xmlcursor, new Class[]{expandedNameClass, String.class}, new Object[]{corIdAttribute, new CorrelationId().getOutgoingCorrelationIdStrippedForHeader()});
            debug = fLogger.isDebugEnabled();

            // Printing the message before and after the add puts both versions in the debug log,
            // but only when debug logging is on.
            if (debug)
                printSOAPMessage(soapMsg, data, soapMessageClass, "Before Inserting the SOAP Header");
            if (soapHeaders != null)
                soapHeaders.add(corIdHeaderElement);
            if (debug)
                printSOAPMessage(soapMsg, data, soapMessageClass, "After Inserting the SOAP Header");
        } catch (ClassNotFoundException bomb) {
            // Only these checked and reflection exceptions are caught here. Other runtime
            // exceptions, such as a failed cast, propagate to the caller.
            fLogger.error("SOAPClientCorrrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (SecurityException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalArgumentException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (NoSuchMethodException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalAccessException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (InvocationTargetException bomb) {
            fLogger.error("SOAPClientCorrrelationTracer :: InvocationTargetException" + TibcoBWUtils.dumpStackTrace(bomb));
        }
    }

    /**
     * The same property gate as ITracer_startTrace. It is re-read here, so a change between start
     * and finish can run only one of the two halves.
     */
    public void ITracer_finishTrace(int index, InvocationData data) {
        // return if property is not set 
        if (!TibcoBWUtils.correlationSOAPInsertionEnabled())
            return;

        super.ITracer_finishTrace(index, data);

    }
}
