/*
 * Derives transport labels for traced invocations. The transport type comes from the package of
 * the invocation object's class, the inbound, outbound and provider names from its simple class
 * name, and the inbound URL from the endpoint service reference of parameter 0. The outbound URL
 * depends on which of two sender classes parameter 0 is an instance of; those classes are loaded
 * through the invocation object's class loader on first use and kept in fields. For one sender
 * kind the URL is read from its endpoint configuration, and for the other from a
 * TransportSenderCache entry stored earlier under the sender's hash code, which is removed once
 * read. Every method catches any Throwable, reports it through ALSBUtils.handleError, and replaces
 * a null or blank result with its own "Unknown..." label.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBMethods;
import com.dorratra.powerpack.alsb.ALSBUtils;
import com.dorratra.powerpack.alsb.tracer.TransportSenderCache;

public class TransportNameFormatter extends ALSBServicesFormatter {

    /**
     * These Class objects are loaded lazily in getTransportOutboundURL and kept for the life of
     * this formatter, so the class lookup runs only while a field is still null.
     */
    Class serviceTransportSender;
    Class noServiceTransportSender;

    public TransportNameFormatter(IAgent theAgent) {
        super(theAgent);
    }

    /**
     * Maps the package name to a short label by substring match, with the first match winning; for
     * example, a class in "x.transports.jms.y" gives "JMS". "transports.sftp" does not contain
     * "transports.ftp", so SFTP is not taken as FTP despite the order. A package matching none of
     * the patterns is returned in full, and a class with no Package object leaves the result null,
     * which becomes "UnknownTransportType".
     */
    public String getTransportType(InvocationData theInvocationData) {
        String transportType = null;
        String packageName = null;
        Package packageString = null;
        try {
            Object obj = theInvocationData.getInvocationObject();
            packageString = obj.getClass().getPackage();
            if (packageString != null) {
                packageName = packageString.getName();
                if (packageName.contains("transports.http")) {
                    transportType = "HTTP";
                } else if (packageName.contains("transports.jms")) {
                    transportType = "JMS";
                } else if (packageName.contains("transports.ejb")) {
                    transportType = "EJB";
                } else if (packageName.contains("transports.ftp")) {
                    transportType = "FTP";
                } else if (packageName.contains("transports.sftp")) {
                    transportType = "SFTP";
                } else if (packageName.contains("transports.local")) {
                    transportType = "LOCAL";
                } else if (packageName.contains("transports.email")) {
                    transportType = "EMAIL";
                } else if (packageName.contains("transports.file")) {
                    transportType = "FILE";
                } else if (packageName.contains("transports.mq")) {
                    transportType = "MQ";
                } else if (packageName.contains("transports.jpd")) {
                    transportType = "JPD";
                } else if (packageName.contains("transports.tuxedo")) {
                    transportType = "TUXEDO";
                } else if (packageName.contains("transports.ws")) {
                    transportType = "WS";
                } else if (packageName.contains("transports.sb")) {
                    transportType = "SB";
                } else {
                    transportType = packageName;
                }
            }
        } catch (Throwable bomb) {
            // Errors here are reported under a fixed key rather than the exception message.
            ALSBUtils.handleError(getAgent(), "unknown_transport_type_key", bomb);
        }
        // Blank means empty after trim, so a whitespace-only value also falls back to the label.
        if (transportType == null || transportType.trim().length() == 0 ||
            transportType.equals("UnknownTransportType")) {
            transportType = "UnknownTransportType";
        }
        return transportType;
    }

    /**
     * The inbound, outbound and provider names are all the simple class name of the invocation
     * object, for example "Foo" for a.b.Foo. An anonymous class has an empty simple name, which
     * falls back to the label. The three methods differ only in their fallback label and in how
     * errors are reported.
     */
    public String getTransportInbound(InvocationData theInvocationData) {
        String transportInbound = null;
        try {
            Object obj = theInvocationData.getInvocationObject();
            String className = obj.getClass().getSimpleName();
            transportInbound = className;
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), "unknown_transport_inbound_key", bomb);
        }
        if (transportInbound == null ||
            transportInbound.trim().length() == 0 ||
            transportInbound.equals("UnknownTransportInbound")) {
            transportInbound = "UnknownTransportInbound";
        }
        return transportInbound;
    }

    /**
     * Same result as getTransportInbound, but with the outbound label, and errors are reported
     * with the exception message.
     */
    public String getTransportOutbound(InvocationData theInvocationData) {
        String transportOutbound = null;
        try {
            Object obj = theInvocationData.getInvocationObject();
            String className = obj.getClass().getSimpleName();
            transportOutbound = className;
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }
        if (transportOutbound == null ||
            transportOutbound.trim().length() == 0 ||
            transportOutbound.equals("UnknownTransportOutbound")) {
            transportOutbound = "UnknownTransportOutbound";
        }
        return transportOutbound;
    }

    /**
     * Same result as getTransportOutbound, differing only in the fallback label.
     */
    public String getTransportProvider(InvocationData theInvocationData) {
        String transportProvider = null;
        try {
            Object obj = theInvocationData.getInvocationObject();
            String className = obj.getClass().getSimpleName();
            transportProvider = className;
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }
        if (transportProvider == null ||
            transportProvider.trim().length() == 0 ||
            transportProvider.equals("UnknownTransportProvider")) {
            transportProvider = "UnknownTransportProvider";
        }
        return transportProvider;
    }

    /**
     * Walks from parameter 0 to getEndPoint, then getServiceRef, then the full name. A null
     * endpoint or service reference stops the walk and gives "UnknownTransportInboundURL".
     */
    public String getTransportInboundURL(InvocationData theInvocationData) {
        String inboundURL = null;
        Object ctx = null;
        Object endpoint = null;
        Object serviceRef = null;
        String methodName = null;
        try {
            ctx = theInvocationData.getInvocationParameterAsObject(0);
            methodName = "getEndPoint";
            endpoint = ALSBUtils.invokeMethodOnObject(ctx, methodName);
            if (endpoint != null) {
                serviceRef = ALSBUtils.invokeMethodOnObject(endpoint, "getServiceRef");
                if (serviceRef != null) {
                    inboundURL = (String)ALSBMethods.getFullName(serviceRef);
                }
            }
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), bomb.getMessage(), bomb);
        }
        if (inboundURL == null ||
            inboundURL.trim().length() == 0 ||
            inboundURL.equals("UnknownTransportInboundURL")) {
            inboundURL = "UnknownTransportInboundURL";
        }
        return inboundURL;
    }

    public String getTransportOutboundURL(InvocationData theInvocationData) {
        String outboundURL = null;
        Object sender = null;
        int hashcode = 0;
        boolean isCoLocated = false;
        Object epConfig = null;
        Object uri = null;
        String methodName = null;
        try {
            // The sender's hash code is the key into TransportSenderCache, so it must equal the
            // key the cache was filled with for this sender.
            sender = theInvocationData.getInvocationParameterAsObject(0);
            hashcode = sender.hashCode();
            ALSBUtils.getLogger().debug("TransportNameFormatter::" +
                                        "sender's hashcode:" + hashcode);

            // Loading through the invocation object's class loader resolves the class as the
            // traced code sees it. This happens once per formatter, and the result is reused
            // afterwards.
            if (noServiceTransportSender == null) {
                noServiceTransportSender = ALSBUtils.getClassFromInvocationObjectLoader("com.bea.wli.sb.transports.NoServiceTransportSender",
                                                                theInvocationData);
            }

            if (serviceTransportSender == null) {
                serviceTransportSender =
                        ALSBUtils.getClassFromInvocationObjectLoader("com.bea.wli.sb.transports.ServiceTransportSender",
                                                                theInvocationData);
            }


            // For a sender without a service, the URL is the value of the first entry (index 0) of
            // the endpoint configuration's URI array; a null configuration or URI leaves the
            // result null. A sender of neither class also leaves the result null, which becomes
            // "UnknownTransportOutboundURL".
            if (noServiceTransportSender.isInstance(sender)) {
                methodName = "getEndPointConfiguration";
                epConfig = ALSBUtils.invokeMethodOnObject(sender, methodName);
                if (epConfig != null) {
                    methodName = "getURIArray";
                    uri =
                            ALSBUtils.invokeMethodOnObject(epConfig, methodName, new Class[] { Integer.class },
                                                          new Object[] { 0 });

                    if (uri != null) {
                        methodName = "getValue";
                        outboundURL =
                                (String)ALSBUtils.invokeMethodOnObject(uri, methodName);
                    }
                }
            } else if (serviceTransportSender.isInstance(sender)) {
                // For a sender with a service, the cached flag says whether the target is
                // co-located. If it is, the business service name is reported instead of a URI.
                if (TransportSenderCache.containsHashKey(hashcode)) {
                    isCoLocated = TransportSenderCache.getInbound(hashcode);
                    ALSBUtils.getLogger().debug("TransportNameFormatter::" +
                                                "isColocated:" + isCoLocated);

                    if (!isCoLocated) {
                        outboundURL = TransportSenderCache.getURI(hashcode);
                    } else {
                        outboundURL =
                                TransportSenderCache.getBusinessName(hashcode);
                    }

                    // The entry is removed after one read, so a later call with the same hash code
                    // finds nothing and reports "UnknownTransportOutboundURL".
                    TransportSenderCache.removeKey(hashcode);

                } else {
                    outboundURL = "UnknownTransportOutboundURL";
                }

            }
            ALSBUtils.getLogger().debug("TransportNameFormatter::" +
                                        "outboundURL:" + outboundURL);
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), "unknown_outbound_url_key", bomb);
        }
        if (outboundURL == null ||
            outboundURL.trim().length() == 0 ||
            outboundURL.equals("UnknownTransportOutboundURL")) {
            outboundURL = "UnknownTransportOutboundURL";
        }
        return outboundURL;
    }

}
