/*
 * Reads the namespace, service URI and operation name of an incoming SOAP call through the same
 * reflective chains as WebServicesServerFormatter, but extends BWGenericFormatterHC and adds
 * getKey. The namespace comes from the service config of the header soaplet of the invocation
 * object. The URI comes from the transport context of the second invocation parameter, and the
 * operation name from a field of the body soaplet. Each reader reports any Throwable through
 * TibcoBWUtils.handleError and returns a fixed placeholder for null or blank results. getKey
 * builds a two-level blame key from the component name and namespace and stores the namespace in
 * the InvocationData under a fixed key.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.soaextension.tibcobw.nameformatter.BWGenericFormatterHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesServerFormatterHC extends BWGenericFormatterHC
{
    public WebServicesServerFormatterHC( IAgent agent )
    {
        super( agent );
    }


    // simple class name of the service config whose namespace is read directly
    public static final String C_SoapServiceConfig = "SoapServiceConfig";


    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getNamespace( InvocationData invocationData )
    {
        String namespace = null;
        boolean isDebug = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            Object param0InvocationObject = invocationData.getInvocationObject();
            if( param0InvocationObject != null )
            {
                Object headerSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_headerSoaplet(
                    param0InvocationObject );
                if( headerSoaplet != null )
                {
                    // service config held by the header soaplet
                    Object m_config = TibcoReflectionCache.getF_XDataAdapterSoaplet_ISoapServiceConfig( headerSoaplet );

                    if( m_config != null )
                    {
                        // The comparison is on the simple class name with case ignored, so a
                        // config of any other class name, subclasses included, falls to the
                        // endpoint-name branch.
                        if( m_config.getClass().getSimpleName().equalsIgnoreCase( C_SoapServiceConfig ) )
                        {
                            namespace = (String) TibcoReflectionCache.getM_SoapServiceConfig_getConcreteWsdlNamespace(
                                m_config );
                        } else
                        {
                            // other config types: take the namespace of the endpoint name
                            Object endpointName = TibcoReflectionCache.getF_SoapServiceConfigAdapter_endpointName(
                                m_config );
                            if( endpointName != null )
                                namespace = (String) TibcoReflectionCache.getM_ExpandedName_getNamespaceURI(
                                    endpointName );
                        }
                    }
                }
            }

            if( isDebug )
                TibcoBWUtils.getLogger().debug( "WebServicesServerFormatter.getNamespace: " + namespace );
        } catch( Throwable bomb )
        {
            // No rethrow: execution continues to the return, so a failed read yields the
            // placeholder or whatever was assigned before the failure.
            TibcoBWUtils.handleError( getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb );
        }

        // For example, a null namespace, "" or "   " all return "UnknownNamespace", while a
        // non-blank namespace is returned as read, without trimming.
        return ( namespace != null && namespace.trim().length() != 0 && !namespace.equals(
            "UnknownNamespace" ) ) ? namespace : "UnknownNamespace";
    }


    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getWebServiceURI( InvocationData invocationData )
    {
        String webServiceURI = null;
        boolean isDebug = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            // second invocation parameter is the SOAP message
            Object soapMessage = invocationData.getInvocationParameterAsObject( 1 );
            if( soapMessage != null )
            {
                Object tCtx = TibcoReflectionCache.getM_SoapMessage_getTransportContext(
                    soapMessage );
                if( tCtx != null )
                {
                    // The URI is taken from the transport context's transport URI; a null URI
                    // leaves the result null, and so gives the placeholder.
                    Object tUri = TibcoReflectionCache.getM_TransportContext_getTransportUri( tCtx );
                    if( tUri != null )
                        webServiceURI = tUri.toString();
                }
            }

            if( isDebug )
                TibcoBWUtils.getLogger().debug( "WebServicesServerFormatter.getWebServiceURI: " + webServiceURI );
        } catch( Throwable bomb )
        {
            TibcoBWUtils.handleError( getAgent(), "ERROR_IN_WEBSERVICE_NAME", bomb );
        }

        // A null, empty or whitespace-only URI becomes "UnknownServiceName".
        return ( webServiceURI != null && webServiceURI.trim().length() != 0 && !webServiceURI.equals(
            "UnknownServiceName" ) ) ? webServiceURI : "UnknownServiceName";
    }


    /**
     * Called by the SOAP server to process any calls to operating web service methods
     */
    @Override
    public String getOperationName( InvocationData invocationData )
    {
        String operationName = null;
        boolean isDebug = TibcoBWUtils.getLogger().isDebugEnabled();

        try
        {
            Object dSoapApplication = invocationData.getInvocationObject();
            if( dSoapApplication != null )
            {
                Object xDataAdapSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_bodySoaplet(
                    dSoapApplication );
                if( xDataAdapSoaplet != null )
                {
                    // The cast throws for a non-String field value; the catch reports it and the
                    // method returns "UnknownOperationName".
                    operationName = (String) TibcoReflectionCache.getF_XDataAdapterSoaplet_operationName(
                        xDataAdapSoaplet );
                }
            }

            if( isDebug )
                TibcoBWUtils.getLogger().debug( "WebServicesServerFormatter.getOperationName: " + operationName );
        } catch( Throwable bomb )
        {
            TibcoBWUtils.handleError( getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb );
        }

        return ( operationName != null && operationName.trim().length() != 0 && !operationName.equals(
            "UnknownOperationName" ) ) ? operationName : "UnknownOperationName";
    }


    /**
     * getNamespace is called without super, so an override in a subclass changes both the stored
     * value and the key. The key has two levels in the order component, namespace, for example
     * [componentName, "UnknownNamespace"] when no namespace could be read.
     */
    public IBlameComponent getKey( IModuleFeedbackChannel feedback, String componentName, InvocationData invocationData )
    {
        String namespace = getNamespace( invocationData );
        // The namespace is stored even when it is the placeholder, under the same key string
        // WebServicesOperationFormatterHC uses, so both classes leave it in the InvocationData
        // alike.
        invocationData.put( "com.dorratra.soaextension.tibcobw.NamespaceKey", namespace );
        return ABlameComponent.getArrayInstance( new Object[]{componentName, namespace} );
    }
}
