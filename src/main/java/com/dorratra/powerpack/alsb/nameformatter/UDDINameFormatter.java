/*
 * Extracts UDDI-related names from the first invocation parameter. The inquiry URL is its string
 * form, the publish name depends on which of two classes the parameter is, and the import name is
 * its string form with a fixed-length prefix dropped. The string cuts throw when the input is too
 * short or lacks its separator, and that path also ends in the label. Each method catches any
 * Throwable, reports it under its own fixed key, and returns its own "Unknown..." label for a null
 * or blank result.
 */
package com.dorratra.powerpack.alsb.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.alsb.ALSBUtils;

public class UDDINameFormatter extends ALSBServicesFormatter {
    public UDDINameFormatter(IAgent theAgent) {
        super(theAgent);
    }

    public String getUDDIInquiryURL(InvocationData theInvocationData) {
        String uddiInquiryURL = null;
        try {
            Object obj = theInvocationData.getInvocationParameterAsObject(0);
            // A null parameter leaves the URL null, which becomes "UnknownUDDIInquiryURL".
            if (obj != null)
                uddiInquiryURL = obj.toString();
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), "unknown_uddi_inquiry_url_key",
                                  bomb);
        }
        if (uddiInquiryURL == null ||
            uddiInquiryURL.trim().length() == 0 ||
            uddiInquiryURL.equals("UnknownUDDIInquiryURL"))
            uddiInquiryURL = "UnknownUDDIInquiryURL";
        return uddiInquiryURL;
    }

    public String getUDDIPublishURL(InvocationData theInvocationData) {
        String uddiPublishURL = null;
        try {
            Object obj = theInvocationData.getInvocationParameterAsObject(0);
            // Class names are compared exactly apart from case. A parameter of any other class
            // leaves the result null and yields "UnknownUDDIPublishURL".
            if (obj.getClass().getName().equalsIgnoreCase("com.bea.wli.config.Ref")) {
                if (obj != null) {
                    uddiPublishURL = obj.toString();
                    ALSBUtils.getLogger().info("UDDINameFormatter UDDI Name: " +
                                               uddiPublishURL);
                    // Drops the first 25 characters of the string form. A string shorter than 25
                    // characters throws and falls back to the label, and one of exactly 25 gives
                    // an empty string, which also falls back.
                    uddiPublishURL = uddiPublishURL.substring(25);
                }
            }
            if (obj.getClass().getName().equalsIgnoreCase("com.bea.wli.sb.uddi.impl.UDDIRegistryEntryImpl")) {
                uddiPublishURL = (String)ALSBUtils.invokeMethodOnObject(obj, "getId");
                ALSBUtils.getLogger().info("UDDINameFormatter UDDI ID: " +
                                           uddiPublishURL);
                // Keeps the id up to its last underscore, for example "abc_def_2" gives "abc_def".
                // With no underscore, lastIndexOf returns -1, substring throws, and the label is
                // returned.
                int last_ = uddiPublishURL.lastIndexOf("_");
                uddiPublishURL = uddiPublishURL.substring(0, last_);
            }
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), "unknown_uddi_publish_url_key",
                                  bomb);
        }
        if (uddiPublishURL == null ||
            uddiPublishURL.trim().length() == 0 ||
            uddiPublishURL.equals("UnknownUDDIPublishURL"))
            uddiPublishURL = "UnknownUDDIPublishURL";
        return uddiPublishURL;
    }

    public String getUDDIImportURL(InvocationData theInvocationData) {
        String uddiImportURL = null;
        try {
            Object obj = theInvocationData.getInvocationParameterAsObject(0);
            if (obj != null) {
                uddiImportURL = obj.toString();
                // Applies the same 25-character cut as the publish path, with the same results for
                // short strings.
                uddiImportURL = uddiImportURL.substring(25);
            }
        } catch (Throwable bomb) {
            ALSBUtils.handleError(getAgent(), "unknown_uddi_import_url_key",
                                  bomb);
        }
        if (uddiImportURL == null ||
            uddiImportURL.trim().length() == 0 ||
            uddiImportURL.equals("UnknownUDDIImportURL"))
            uddiImportURL = "UnknownUDDIImportURL";
        return uddiImportURL;
    }
}
