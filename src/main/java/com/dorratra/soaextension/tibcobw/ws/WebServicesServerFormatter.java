/*
 * Reads the namespace, service URI and operation name of an incoming SOAP call by reflection
 * through TibcoReflectionCache. The namespace comes from the service config held by the header
 * soaplet of the invocation object. The operation name comes from the body soaplet of that same
 * object. The URI comes from the transport context of the call's second parameter. A null link or
 * a thrown error leaves a value null, and errors are reported through TibcoBWUtils.handleError,
 * not rethrown. Each getter returns a fixed placeholder in place of a null or blank value.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatter;

/*
 * Formatter that gathers information on each operation called for TibcoBW web service server activities.
 */
public class WebServicesServerFormatter extends BWGenericFormatter {
    public WebServicesServerFormatter(IAgent agent) {
        super(agent);
    }


    // simple class name of the service config whose namespace is read directly
    public static final String C_SoapServiceConfig = "SoapServiceConfig";


    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getNamespace(InvocationData invocationData) {
        String namespace               = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            Object param0InvocationObject = invocationData.getInvocationObject();
            if (param0InvocationObject != null) {

                Object headerSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_headerSoaplet(param0InvocationObject);
                if (headerSoaplet != null) {

                    // service config held by the header soaplet
                    Object m_config = TibcoReflectionCache.getF_XDataAdapterSoaplet_ISoapServiceConfig(headerSoaplet);

                    if (m_config != null) {
                        // The match is on the simple class name with case ignored, so a config
                        // whose class has any other name takes the else branch, even a subclass of
                        // SoapServiceConfig.
                        if (m_config.getClass().getSimpleName().equalsIgnoreCase(C_SoapServiceConfig)) {
                            namespace = (String)TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(m_config);
                        } else {
                            // other config types: take the namespace of the endpoint name
                            Object endpointName = TibcoReflectionCache.getF_SoapServiceConfigAdapter_endpointName(m_config);
                            if (endpointName != null)
                                namespace = (String)TibcoReflectionCache.getM_ExpandedName_getNamespaceURI(endpointName);
                        }
                    }
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getNamespace: " + namespace);
        } catch (Throwable bomb) {
            // After reporting, control falls through to the return, which turns the namespace,
            // still null if the read did not complete, into the placeholder.
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_NAME",bomb);
        }

        // For example, a null or "  " namespace returns "UnknownNamespace", while a real namespace
        // is returned unchanged and untrimmed.
        return (namespace != null && namespace.trim().length() != 0 && !namespace.equals("UnknownNamespace")) ? namespace : "UnknownNamespace";
    }



    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getWebServiceURI(InvocationData invocationData) {
        String webServiceURI           = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            // second invocation parameter is the SOAP message
            Object soapMessage = invocationData.getInvocationParameterAsObject(1);
            if (soapMessage != null) {

                Object tCtx = TibcoReflectionCache.getM_SoapMessage_getTransportContext(soapMessage);
                if (tCtx != null) {

                    // This reads the transport URI of the context, where the client-side formatter
                    // reads its URL. Only a non-null URI is converted to a String.
                    Object tUri = TibcoReflectionCache.getM_TransportContext_getTransportUri(tCtx);
                    if (tUri != null)
                        webServiceURI = tUri.toString();
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getWebServiceURI: " + webServiceURI);
        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_NAME",bomb);
        }

        // Whitespace-only URIs map to the "UnknownServiceName" placeholder just as null ones do.
        return (webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals("UnknownServiceName")) ? webServiceURI : "UnknownServiceName";
    }

    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getOperationName(InvocationData invocationData) {
        String operationName           = null;
        boolean isDebug                = TibcoBWUtils.getLogger().isDebugEnabled();

        try {

            Object dSoapApplication = invocationData.getInvocationObject();
            if (dSoapApplication != null) {

                Object xDataAdapSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_bodySoaplet(dSoapApplication);
                if (xDataAdapSoaplet != null) {
                    // The operation name is the soaplet's field value cast to String; a non-String
                    // value throws, is reported below and yields the placeholder.
                    operationName = (String)TibcoReflectionCache.getF_XDataAdapterSoaplet_operationName(xDataAdapSoaplet);
                }
            }

            if (isDebug) TibcoBWUtils.getLogger().debug("WebServicesServerFormatter.getOperationName: " + operationName);
        } catch (Throwable bomb) {
            TibcoBWUtils.handleError(getAgent(),"ERROR_IN_WEBSERVICE_OPERATION_NAME",bomb);
        }

        return (operationName != null && operationName.trim().length() != 0 && !operationName.equals("UnknownOperationName")) ? operationName : "UnknownOperationName";
    }
}
