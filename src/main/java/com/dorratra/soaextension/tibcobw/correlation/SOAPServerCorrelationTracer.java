/*
 * When SOAP correlation reading is enabled, the start of a traced inbound call takes the SOAP
 * message from parameter 1 and walks its header blocks. For the first header that carries a CorID
 * attribute, it replaces the current correlation id with the attribute's string value. If the
 * blame stack feature is enabled, it also moves blame data from the old id to the new one. It then
 * removes that header from the list. If headers exist but none carries CorID, a new CorrelationId
 * is created instead. With a null or empty header list nothing is changed, and checked reflection
 * errors are logged and swallowed.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * The SOAPServerCorrelationTracer correlates incoming Web Service SOAP requests by reading the correlation ID
 * from the custom SOAP Header added by the SOAPClientCorrrelationTracer, then removing that header.
 * Reading is controlled by correlationSOAPReadEnabled().
 *
 */
public class SOAPServerCorrelationTracer extends CorrelationTracer {

    /**
     * These classes are loaded by name from the loader of invocation parameter 1, not from the
     * invoked object's loader as on the client side.
     */
    private static final String C_expandName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String C_ContextUtils = "com.tibco.spin.utils.ContextUtils";
    private static final String C_SoapMessage = "com.tibco.xml.soap.api.SoapMessage";

    /**
     * Static caches shared by all instances, each loaded once. In container mode each call resolves
     * its own copies from the current loader instead.
     */
    private static Class clazzExpandedName = null;
    private static Class clazzContextUtils = null;
    private static Class clazzSoapMessage = null;

    /**
     * The same unqualified "CorID" attribute name that the client writes. Headers are matched by
     * this attribute alone, so the header element's name is never checked.
     */
    private static Object CorIDAttribute = null;

    public SOAPServerCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }


    /**
     * Logs the message as a string, prefixed with prependMsg, using the ContextUtils and
     * SoapMessage classes resolved from parameter 1's loader. Errors are logged and not thrown.
     */
    public void printSOAPMessage (Object soapMessage, InvocationData data, String prependMsg) {

        try {
            Object soapMessageAsString = null;

            ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();

            Class contextUtilsClass = clazzContextUtils;
            // In container mode the classes are resolved again on each call. Otherwise they are
            // loaded once into the static fields and shared by all instances.
            if (BWObfuscationHelper.isContainer) {
                contextUtilsClass = Class.forName(C_ContextUtils, false, loader);
            } else if (contextUtilsClass == null) {
                contextUtilsClass = clazzContextUtils = Class.forName(C_ContextUtils, false, loader);
            }

            Class soapMessageClass = clazzSoapMessage;
            if (BWObfuscationHelper.isContainer) {
                soapMessageClass = Class.forName(C_SoapMessage, false, loader);
            } else if (soapMessageClass == null) {
                soapMessageClass = clazzSoapMessage = Class.forName(C_SoapMessage, false, loader);
            }

            soapMessageAsString = TibcoBWUtils.invokeMethodOnClass(contextUtilsClass, KConstants.kM_ContextUtils_getSoapMessageAsString, new Class[]{soapMessageClass}, new Object[]{soapMessage});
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

    /**
     * Adopts the correlation id carried in an incoming SOAP header and strips that header. It
     * returns at once when reading is disabled.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        boolean debug = false;
        if (!TibcoBWUtils.correlationSOAPReadEnabled())
            return;


        Object soapMsg = null;
        List soapHeaders = null;

        try {
            // Stays empty when the attribute's string value is null, and that empty value is still
            // passed to CorrelationId below.
            String correlationIdAsString = "";
            Object messageAsString = "";
            // The class loader comes from parameter 1, which is the SOAP message. A null parameter
            // 1 raises a NullPointerException, which none of the catch blocks handle.
            ClassLoader loader = data.getInvocationParameterAsObject(1).getClass().getClassLoader();

            Class expandedNameClass = clazzExpandedName;
            if (BWObfuscationHelper.isContainer) {
                expandedNameClass = Class.forName(C_expandName, false, loader);
            } else if (expandedNameClass == null) {
                expandedNameClass = clazzExpandedName = Class.forName(C_expandName, false, loader);
            }

            Object corIdAttribute = CorIDAttribute;
            if (BWObfuscationHelper.isContainer) {
                corIdAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class}, new Object[]{"CorID"});
            } else if (corIdAttribute == null) {
                corIdAttribute = CorIDAttribute = TibcoBWUtils.invokeMethodOnClass(expandedNameClass, KConstants.kM_ExpandedName_makeName, new Class[]{String.class}, new Object[]{"CorID"});
            }

            // Here parameter 1 is the SOAP message itself, whereas the client tracer reads a
            // message context from parameter 0.
            soapMsg = data.getInvocationParameterAsObject(1);
            Method M_SoapMessage = TibcoReflectionCache.getM_SoapMessage_getSoapHeaderBlocks(soapMsg);
            Object soapHeadersObj = M_SoapMessage.invoke(soapMsg, KConstants.EMPTY_OBJECT_ARRAY);

            if (soapHeadersObj != null)
                soapHeaders = (List) soapHeadersObj;

            Object headerElement = null, xiNode = null, headerExpandedObj = null, attribute = null;
            String headerLocalName = null;
            // Set only when the loop breaks on a match. headerElement then still references that
            // matching header for removal.
            boolean hasCorId = false;

            debug = fLogger.isDebugEnabled();
            if (debug)
                printSOAPMessage(soapMsg, data, "SOAP Message at server side Before Processing :");

            // A null or empty list skips both the override and the fallback id creation.
            if (soapHeaders != null && soapHeaders.size() > 0) {
                Iterator iterator = soapHeaders.iterator();
                while (iterator.hasNext()) {
                    headerElement = iterator.next();
                    // Get corid attribute  
                    xiNode = TibcoReflectionCache.getM_XinXmlElement_getElement(headerElement);
                    // Each header's attribute is looked up through its underlying node. Headers
                    // whose lookup returns null are skipped.
                    attribute = TibcoReflectionCache.getM_XiNode_getAttribute(xiNode, new Class[]{expandedNameClass}, new Object[]{corIdAttribute});
                    // skip headers without the attribute
                    if (attribute == null)
                        continue;
                    Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(attribute);
                    Object correlationIdObj = M_Attribute.invoke(attribute, KConstants.EMPTY_OBJECT_ARRAY);
                    if (correlationIdObj != null)
                        correlationIdAsString = (String) correlationIdObj;

                    // Override the current correlation id with the received one
                    String prevCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    // prevCorID is read before this constructor and newCorID after it, so the pair
                    // records the change. For example, an old id A and a header value B lead to
                    // updateCorrelationInfo(A, B).
                    CorrelationId correlationid = new CorrelationId(correlationIdAsString, true);
                    String newCorID = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
                    // Update blame requests from the previous to the new correlation id
                    if (TibcoBWUtils.isMBBSEnabled()) {
                        // The blame stack feature is taken from the instance holder of
                        // MultiBoundaryBlameStackFeature and told to move entries from the
                        // previous id to the new one.
                        MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature) MultiBoundaryBlameStackFeature.instance.get();
                        blameStackFeature.updateCorrelationInfo(prevCorID, newCorID);
                    }
                    // log debug information  
                    if (debug)
                        fLogger.debug("SOAPServerCorrelationTracer ITracer_startTrace :: Override with new correlationId" + newCorID);
                    hasCorId = true;
                    // Only the first header carrying CorID is used. Any later CorID headers stay
                    // in the list.
                    break;
                }

                // Remove CorId SOAP header  
                if (hasCorId) {
                    // Removes the matched header by object through List.remove(Object), so that
                    // the rest of processing sees the message without it.
                    soapHeaders.remove(headerElement);
                    if (debug)
                        printSOAPMessage(soapMsg, data, "SOAP Message at server side After Processing : ");
                } else { // Create Process correlationId
                    // Headers were present but none carried CorID, so a fresh correlation id is
                    // started for this process.
                    CorrelationId correlationId = new CorrelationId();
                }

            }
        } catch (ClassNotFoundException bomb) {
            // Checked and reflection failures are logged and the traced call continues. An
            // InvocationTargetException logs only its cause's message.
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
            fLogger.error("SOAPServerCorrelationTracer :: InvocationTargetException" + bomb.getCause().getMessage());
        }

    }
}
