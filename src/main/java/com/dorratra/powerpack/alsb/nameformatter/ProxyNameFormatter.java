/*
 * Resolves the proxy service name for a traced invocation from the agent's InvocationData, with
 * each method reading a different call shape. Request and system-error calls walk from an
 * invocation parameter to a service reference and its full name, while the mapped-response call
 * goes through the invocation object's "_context" field. Responses look the name up in ProxyCache
 * by the invocation object's hash code, so an earlier step must have stored it under that same
 * hash code. Every method catches any Throwable, reports it through ALSBUtils.handleError with the
 * agent from the base class, and returns "UnknownProxyName" in place of null or an empty name.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.ProxyCache;

public class ProxyNameFormatter extends ALSBServicesFormatter {

    public ProxyNameFormatter(IAgent theAgent) {
        super(theAgent);
    }

    /**
     * The parameter is chosen by the probed method name, compared ignoring case. For
     * "processMessage" the service reference comes from calling getServiceRef on parameter 1; for
     * any other probed method it is extracted from parameter 0 by
     * ALSBMethods.getRouterctxServiceRef.
     */
    public String getProxyNameFromRequest(InvocationData theInvocationData) {
        String proxyname = null;
        Object svcRef = null;
        try {
            if (!theInvocationData.getProbeInformation().getProbeIdentification()
                    .getProbeMethodName().equalsIgnoreCase("processMessage")) {
                Object invObj = theInvocationData
                        .getInvocationParameterAsObject(0);
                svcRef = ALSBMethods.getRouterctxServiceRef(invObj);
            } else {
                Object invObj = theInvocationData
                        .getInvocationParameterAsObject(1);
                svcRef = ALSBUtils.invokeMethodOnObject(invObj, "getServiceRef");
            }
            proxyname = (String)ALSBMethods.getFullName(svcRef);
            ALSBUtils.getLogger().debug("ProxyNameFormatter::" +
                                        "getProxyNameFromRequest: " + proxyname);
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }
        // Only an exact empty string counts as blank here, so a name made of spaces is returned as
        // it is.
        if (proxyname == null || proxyname.equals("") ||
            proxyname.equals("UnknownProxyName"))
            proxyname = "UnknownProxyName";
        return proxyname;
    }

    public String getProxyNameFromResponse(InvocationData theInvocationData) {
        String proxyname = null;
        int hashcode = 0;
        try {
            Object invObj = theInvocationData.getInvocationObject();
            hashcode = invObj.hashCode();
            ALSBUtils.getLogger().debug("ProxyNameFormatter::" +
                                        "getProxyNameFromResponse hashcode: " +
                                        hashcode);

            // With no entry for this hash code the name stays null and becomes "UnknownProxyName"
            // below.
            if (ProxyCache.containsHashKey(hashcode)) {
                proxyname = ProxyCache.getProxyName(hashcode);
            } else {
                ALSBUtils.getLogger().debug("Hashcode does not exist!");
            }

            ALSBUtils.getLogger().debug("ProxyNameFormatter::getProxyNameFromResponse: " +
                                        proxyname);

            // Removal runs whether or not the key was found, so each cached name serves one
            // response only, and a second response with the same hash code gets
            // "UnknownProxyName". If an exception is thrown earlier in the block, this removal is
            // skipped.
            ProxyCache.remove(hashcode);

        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }

        if (proxyname == null || proxyname.equals("") ||
            proxyname.equals("UnknownProxyName"))
            proxyname = "UnknownProxyName";
        return proxyname;
    }

    /**
     * Follows the same path as the non-"processMessage" branch of getProxyNameFromRequest:
     * parameter 0, then the service reference, then its full name.
     */
    public String getProxyNameFromSystemErrors(InvocationData theInvocationData) {
        String proxyname = null;
        Object svcRef = null;
        try {
            Object invObj = theInvocationData.getInvocationParameterAsObject(0);
            svcRef = ALSBMethods.getRouterctxServiceRef(invObj);
            proxyname = (String)ALSBMethods.getFullName(svcRef);
            ALSBUtils.getLogger().debug("ProxyNameFormatter::" +
                                        "getProxyNameFromSystemErrors: " +
                                        proxyname);
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }

        if (proxyname == null || proxyname.equals("") ||
            proxyname.equals("UnknownProxyName"))
            proxyname = "UnknownProxyName";
        return proxyname;
    }

    /**
     * Reads the "_context" field of the invocation object reflectively, then calls getServiceRef
     * and getFullName on it. A null full name throws NullPointerException at toString, which the
     * catch turns into "UnknownProxyName".
     */
    public String getMapResProxyName(InvocationData theInvocationData) {
        String proxyname = null;
        Object svcRef = null;
        try {
            Object objRouterCallback = theInvocationData.getInvocationObject();
            Object objRouterContext = ALSBUtils.getField(objRouterCallback, "_context");
            svcRef = ALSBUtils.invokeMethodOnObject(objRouterContext, "getServiceRef");
            Object objFullName = ALSBUtils.invokeMethodOnObject(svcRef, "getFullName");
            proxyname = objFullName.toString();
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }

        if (proxyname == null || proxyname.equals("") ||
            proxyname.equals("UnknownProxyName"))
            proxyname = "UnknownProxyName";
        return proxyname;
    }

}
