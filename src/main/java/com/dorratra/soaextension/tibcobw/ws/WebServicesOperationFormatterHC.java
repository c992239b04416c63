/*
 * Keys SOAP server calls by component, namespace and operation name, one level deeper than its
 * parent, which keys by component and namespace. It reuses the parent's namespace and URI readers
 * and reads the operation name from the body soaplet of the invocation object. getKey records both
 * values in the InvocationData before building the key.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WebServicesOperationFormatterHC extends WebServicesServerFormatterHC
{
    public WebServicesOperationFormatterHC( IAgent agent )
    {
        super( agent );
    }


    // simple class name of the service config whose namespace is read directly
    public static final String C_SoapServiceConfig = "SoapServiceConfig";

    /**
     * Reads the operation name from the body soaplet of the SOAP application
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
                Object xDataAdapSoaplet = TibcoReflectionCache.getF_DefaultSoapApplication_bodySoaplet(dSoapApplication);
                if( xDataAdapSoaplet != null )
                {
                    operationName = (String) TibcoReflectionCache.getF_XDataAdapterSoaplet_operationName(xDataAdapSoaplet);
                }
            }

            if( isDebug )
                TibcoBWUtils.getLogger().debug( "WebServicesServerFormatter.getOperationName: " + operationName );
        } catch( Throwable bomb )
        {
            TibcoBWUtils.handleError( getAgent(), "ERROR_IN_WEBSERVICE_OPERATION_NAME", bomb );
        }

        // As in the parent, null, blank or placeholder names collapse to "UnknownOperationName",
        // so calls whose name could not be read share one key level.
        return ( operationName != null && operationName.trim().length() != 0 && !operationName.equals(
            "UnknownOperationName" ) ) ? operationName : "UnknownOperationName";
    }


    /**
     * The namespace is computed before the operation name, and both are stored under fixed keys
     * even when they are placeholders. The key order is component, namespace, operation, so a call
     * named "getQuote" with no readable namespace yields [componentName, "UnknownNamespace",
     * "getQuote"].
     */
    @Override
    public IBlameComponent getKey( IModuleFeedbackChannel feedback, String componentName, InvocationData invocationData )
    {
        String namespace = super.getNamespace( invocationData );
        invocationData.put( "com.dorratra.soaextension.tibcobw.NamespaceKey", namespace );
        // This call is unqualified, so an override of getOperationName in a subclass takes effect
        // here, unlike the namespace read above, which is pinned to the parent's version by super.
        String operationName = getOperationName( invocationData );
        invocationData.put( "com.dorratra.soaextension.tibcobw.OperationNameKey", operationName );
        return ABlameComponent.getArrayInstance( new Object[]{componentName, namespace, operationName} );
    }
}
