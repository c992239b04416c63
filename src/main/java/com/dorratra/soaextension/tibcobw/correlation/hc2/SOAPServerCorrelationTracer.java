/*
 * Adopts a correlation id from a "CorID" attribute on an incoming SOAP header when the traced call
 * starts. The SOAP message is the call's second argument, and its header blocks are walked through
 * reflected methods. The first header whose element carries the attribute supplies the id, which
 * is installed by constructing CorrelationId with the flag set to true, and that header is then
 * removed. With no such header, or no headers at all, a plain CorrelationId is constructed. Helper
 * classes are loaded by name from the message's class loader and are cached in static fields only
 * outside container mode.
 */
package com.dorratra.soaextension.tibcobw.correlation.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts the correlation header from an incoming SOAP request
 * and sets it as the INTER PROCESS correlation id in the server.
 */
public class SOAPServerCorrelationTracer extends CorrelationTracer {

    /**
     * These class names are resolved at run time through the message's class loader, so this class
     * has no compile-time dependency on them.
     */
    private static final String C_expandName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String C_ContextUtils = "com.tibco.spin.utils.ContextUtils";
    private static final String C_SoapMessage = "com.tibco.xml.soap.api.SoapMessage";

    /**
     * These static caches are shared by all instances and threads. Outside container mode they are
     * filled on first use; in container mode they are never written, and each call loads its own
     * classes.
     */
    private static Class clazzExpandedName = null;
    private static Class clazzContextUtils = null;
    private static Class clazzSoapMessage = null;
    /**
     * The ExpandedName for "CorID" follows the same caching rule as the class fields, because it
     * is built from the ExpandedName class.
     */
    private static Object CorIDAttribute = null;

    public SOAPServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

    }

    /**
     * Utility method to print SOAP Message
     */
    public void printSOAPMessage(Object soapMessage, InvocationData invocationdata, String prependMsg) {

        try {

            Object soapMessageAsString = null;
            // The loader is taken from the invocation's second argument rather than from
            // soapMessage, so both are expected to come from the same call.
            ClassLoader loader = invocationdata.getInvocationParameterAsObject(1).getClass().getClassLoader();

            Class contextUtilsClass = clazzContextUtils;
            // In container mode the class is looked up on every call, so a class from one loader
            // is never reused for a message that comes from another.
            if (BWObfuscationHelper.isContainer) {
                contextUtilsClass = Class.forName(C_ContextUtils, false, loader);
            } else {
                if (contextUtilsClass == null) {
                    contextUtilsClass = clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
                }
            }

            Class soapMessageClass = clazzSoapMessage;
            if (BWObfuscationHelper.isContainer) {
                soapMessageClass = Class.forName(C_SoapMessage, false, loader);
            } else {
                if (soapMessageClass == null) {
                    soapMessageClass = clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
                }
            }

            // The static ContextUtils method is invoked with the message as its only argument,
            // typed as SoapMessage so that the reflective lookup matches its signature.
            soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(contextUtilsClass,
                    KConstants.kM_ContextUtils_getSoapMessageAsString, new Class[] { soapMessageClass },
                    new Object[] { soapMessage });

            fLogger.debug(prependMsg + " " + soapMessageAsString);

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

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
        boolean debug = false;
        // Checked first, so nothing is loaded or parsed when SOAP correlation reading is disabled.
        if (!TibcoBWUtils.correlationSOAPReadEnabled()) {
            return;
        }

        Object soapMessage = null;
        List soapHeaders = null;

        try {

            String correlationIdAsString = "";
            Object messageAsString = "";

            ClassLoader loader = invocationdata.getInvocationParameterAsObject(1).getClass().getClassLoader();

            Class expandedNameClass = clazzExpandedName;
            if (BWObfuscationHelper.isContainer) {
                expandedNameClass = Class.forName(C_expandName, false, loader);
            } else {
                if (expandedNameClass == null) {
                    expandedNameClass = clazzExpandedName = Class.forName(C_expandName, false, loader);
                }
            }

            // The attribute name object is built with the same loader as expandedNameClass, so in
            // container mode it is rebuilt whenever that class is.
            Object corIdAttribute = CorIDAttribute;
            if (BWObfuscationHelper.isContainer) {
                corIdAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName,
                        new Class[] { String.class }, new Object[] { "CorID" });

            } else {
                if (corIdAttribute == null) {
                    corIdAttribute = CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass,
                            KConstants.kM_ExpandedName_makeName, new Class[] { String.class }, new Object[] { "CorID" });
                }
            }

            soapMessage = invocationdata.getInvocationParameterAsObject(1);
            // The header list is fetched reflectively; a null result leaves soapHeaders null,
            // which takes the branch that constructs a new CorrelationId.
            Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMessage);
            Object soapHeadersObj = M_SoapMessage.invoke(soapMessage, KConstants.EMPTY_OBJECT_ARRAY);

            if (soapHeadersObj != null) {
                soapHeaders = (java.util.List) soapHeadersObj;
            }
            Object headerElement = null;
            Object xiNode = null;
            Object headerExpandedObj = null;
            String headerLocalName = null;
            Object attribute = null;
            boolean hasCorId = false;

            // Both message dumps below depend on this flag, and each dump repeats the class
            // loading done above.
            debug = fLogger.isDebugEnabled();
            if (debug) {
                printSOAPMessage(soapMessage, invocationdata, "SOAP Message at server side Before Processing :");
            }

            if (soapHeaders != null && soapHeaders.size() > 0) {
                Iterator it = soapHeaders.iterator();
                while (it.hasNext()) {

                    headerElement = it.next();
                    // Each header element is unwrapped to its node before the attribute lookup,
                    // which uses the ExpandedName class as the parameter type.
                    xiNode = TibcoReflectionCache.getM_XinXmlElement_getElement(headerElement);
                    attribute = TibcoReflectionCache.getM_XiNode_getAttribute(xiNode,
                            new Class[] { expandedNameClass }, new Object[] { corIdAttribute });
                    // Headers without the attribute are skipped; if none has it, hasCorId stays
                    // false and a new CorrelationId is constructed after the loop.
                    if (attribute == null) {
                        continue;
                    }
                    Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(attribute);
                    Object correlationIdObj = M_Attribute.invoke(attribute, KConstants.EMPTY_OBJECT_ARRAY);

                    // A null attribute value leaves correlationIdAsString at its initial value,
                    // which is still passed to CorrelationId.
                    if (correlationIdObj != null) {
                        correlationIdAsString = (String) correlationIdObj;
                    }
                    // The id before and after installing the header value are both captured so
                    // that MBBS can move the front end entry from the old id to the new one.
                    String prevCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    new CorrelationId(correlationIdAsString, true);
                    String newCorID = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();

                    // MBBS: move the current front end entry to the new correlation id
                    if (TibcoBWUtils.isMBBSEnabled()) {
                        TibcoMBBSUtil.updateFrontend(prevCorID, newCorID);
                    }

                    if (debug) {
                        fLogger.debug(
                                "SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId"
                                        + newCorID);
                    }

                    hasCorId = true;
                    // Only the first matching header is used, and the break keeps headerElement
                    // pointing at that header for the removal below.
                    break;
                }

                // Only the matched element is passed to remove, so any other headers in the list
                // stay.
                if (hasCorId) {
                    // the correlation header is removed before the request is processed
                    soapHeaders.remove(headerElement);
                    if (debug) {
                        printSOAPMessage(soapMessage, invocationdata, "SOAP Message at server side After Processing : ");
                    }
                } else {
                    // no CorID header: create a new correlation id
                    new CorrelationId();
                }

            } else {
                // no SOAP headers: create a new correlation id
                new CorrelationId();
            }

        } catch (ClassNotFoundException bomb) {
            // A reflective failure before the headers are examined ends the method after logging,
            // so no CorrelationId is constructed on that path.
            fLogger.error("SOAPServerCorrelationTracer :: ClassNotFoundException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (SecurityException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: SecurityException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalArgumentException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: IllegalArgumentException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (NoSuchMethodException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: NoSuchMethodException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (IllegalAccessException bomb) {
            fLogger.error("SOAPServerCorrelationTracer :: IllegalAccessException" + TibcoBWUtils.dumpStackTrace(bomb));
        } catch (InvocationTargetException bomb) {
            fLogger.error(
                    "SOAPServerCorrelationTracer :: InvocationTargetException" + bomb.getCause().getMessage());
        }

    }
}
