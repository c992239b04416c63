/*
 * Reads three labels for a traced call by reflection through TibcoReflectionCache. The namespace
 * comes from the service config held by the invocation object, the endpoint URL from its SOAP
 * message's transport context, and the operation name from its operation context. Each getter
 * walks its chain of reflective reads one link at a time. A null link, or a read that throws,
 * leaves the result null. Any Throwable is passed to TibcoBWUtils.handleError with an error key
 * and not rethrown, and each getter then replaces a null or blank result with its own fixed
 * placeholder string.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

/*
 * Formatter that gathers information on each operation called for TibcoBW web service client activities.
 */
public class WebServicesFormatter extends BWGenericFormatter {
    public WebServicesFormatter(IAgent agent) {
        super(agent);
    }

    // simple class name of the service config whose namespace is read directly
    public static final String C_SoapServiceConfig = "SoapServiceConfig";


    /**
     * Client invokes service methods invoke running service through XDataSoapletFinisher
     */
    @Override
    public String getNamespace(InvocationData invocationData) {
        String namespace               = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            Object param0InvocationObject = invocationData.getInvocationObject();
            if (param0InvocationObject != null) {

                // service config held by the soaplet finisher
                Object m_config = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_ISoapServiceConfig(param0InvocationObject);

                if (m_config != null) {
                    // The match is on the simple class name with case ignored, not on the type, so
                    // a config of any other class name, a subclass included, takes the
                    // endpoint-name branch.
                    if (m_config.getClass().getSimpleName().equalsIgnoreCase(C_SoapServiceConfig)) {
                        namespace = (String)TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(m_config);
                    }
                    else {
                        // other config types: take the namespace of the endpoint name
                        Object endpointName = TibcoBWUtils.getField(m_config,kF_SoapServiceConfigAdapter_endpointName);
                        if (endpointName != null)
                            namespace = (String)TibcoReflectionCache.getM_ExpandedName_getNamespaceURI(endpointName);
                    }
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getNamespace: " + namespace);
        } catch (Throwable bomb) {
            // After reporting, control falls through to the return, so the caller still gets a
            // value: the placeholder when nothing was read before the failure.
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_NAME",bomb);
        }

        // Null, blank and placeholder values all map to "UnknownNamespace"; for example a
        // namespace of three spaces trims to length 0 and is replaced, while a non-blank value is
        // returned untrimmed.
        return (namespace != null && namespace.trim().length() != 0 && !namespace.equals("UnknownNamespace")) ? namespace : "UnknownNamespace";
    }


    /**
     * Client invokes service methods invoke running service through XDataSoapletFinisher
     */
    @Override
    public String getWebServiceURI(InvocationData invocationData) {
        String webServiceURI           = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            Object param0InvocationObject = invocationData.getInvocationObject();
            if (param0InvocationObject != null) {

                // SOAP message held by the soaplet finisher
                Object defaultSoapMessage = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_SoapMessage(param0InvocationObject);

                if (defaultSoapMessage != null) {

                    Object transportContext = TibcoReflectionCache.getM_SoapMessage_getTransportContext(defaultSoapMessage);
                    if (transportContext != null) {

                        Object url = TibcoReflectionCache.getM_TransportContext_getUrl(transportContext);

                        webServiceURI = url.toString();
                    }
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getWebServiceURI: " + webServiceURI);
        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_NAME",bomb);
        }

        // A null, empty or whitespace-only URI becomes "UnknownServiceName"; a URI with
        // surrounding spaces passes the check and is returned with the spaces.
        return (webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals("UnknownServiceName")) ? webServiceURI : "UnknownServiceName";
    }


    /**
     * Client invokes service methods invoke running service through XDataSoapletFinisher
     */
    @Override
    public String getOperationName(InvocationData invocationData) {
        String operationName           = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            Object param0InvocationObject = invocationData.getInvocationObject();
            if (param0InvocationObject != null) {

                // operation context held by the soaplet finisher
                Object param1 = TibcoReflectionCache.getF_DefaultXDataSoapletFinisher_OperationContext(param0InvocationObject);
                if (param1 != null) {
                    // The cast means a non-String result throws ClassCastException, which the
                    // catch below reports, leaving the name null so that the placeholder is
                    // returned.
                    operationName = (String)TibcoReflectionCache.getM_OperationContext_getOperationName(param1);
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesFormatter:getOperationName: " + operationName);
        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_OPERATION_NAME",bomb);
        }

        return (operationName != null && operationName.trim().length() != 0 && !operationName.equals("UnknownOperationName")) ? operationName : "UnknownOperationName";
    }
}
