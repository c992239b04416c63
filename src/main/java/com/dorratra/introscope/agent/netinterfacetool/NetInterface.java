/*
 * Builds an HTML table of the network interfaces the Java runtime reports, with one row per
 * descriptor from NetworkInterfaceDescriptorFactory, and shows it in a browser or on the console.
 * main parses the IP family order and the optional sub-networks file, opens that file or the
 * bundled SubNetworks.txt, and writes the page to a temp file through a NetInterface instance.
 * showAllNetworkInterfaces fixes the write order: writeHeader opens the document, the table and
 * the title row, showNetworkInterface adds one row per interface, and writeFooter closes the table
 * and the document. All output goes through the one shared Writer, which the caller must close
 * before the file is read.
 */
package com.dorratra.introscope.agent.netinterfacetool;

import com.dorratra.introscope.agent.environment.NetworkInterfaceDescriptor;
import com.dorratra.introscope.agent.environment.NetworkInterfaceDescriptorFactory;
import com.dorratra.introscope.agent.environment.SubNetworks;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.io.StreamCopier;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is used as a trouble shooting aid to determine
 * which network interfaces have been recognized by the
 * Java environment. The tool writes an HTML page listing
 * the interfaces and opens it in the platform's default
 * browser; if it can't launch a web browser then
 * it prints the HTML to the console.
 */
public class NetInterface
{
    /**
     * Tags this tool's error messages and is handed to the descriptor factory as its module.
     */
    private static final Module module = new Module("NetInterface");
    /**
     * Indices into main's args_: position 0 holds the IP family order and position 1 the
     * sub-networks file path.
     */
    private static final int IP_FAMILY_ORDER_ARG = 0;
    private static final int SUB_NETWORKS_ARG = 1;

    private final IModuleFeedbackChannel feedback;
    private final IStringLocalizer localizer;
    private final NetworkInterfaceDescriptorFactory nidFactory;
    /**
     * Receives the entire page; this class only writes to it and never flushes or closes it,
     * leaving that to main.
     */
    private final Writer writer;

    public
    NetInterface
    (   IModuleFeedbackChannel  feedback_,
        IStringLocalizer        localizer_,
        Writer                  writer_,
        InputStream             subNetworksStream_
    )
    {
        feedback = feedback_;
        localizer = localizer_;
        // The factory receives the sub-networks stream here, so the stream must be open before
        // construction; showAllNetworkInterfaces later asks the factory for the descriptors.
        nidFactory = new NetworkInterfaceDescriptorFactory(module, feedback, localizer, subNetworksStream_);  
        writer = writer_;
    }
    
    public void
    showAllNetworkInterfaces
    (   int     ipFamilyOrder_,
        String  subNetworksFile_
    )
    throws IOException
    {
        // The header must come first because it opens the html, body and table elements that the
        // rows and footer rely on; with zero interfaces the table holds only the title row and the
        // column-header row.
        writeHeader();

        NetworkInterfaceDescriptor[] netInterfaces =
            nidFactory.getAllNetworkInterfaces(ipFamilyOrder_);

        for (int i = 0; i < netInterfaces.length; i++) {
            showNetworkInterface(netInterfaces[i]);
        }

        writeFooter(ipFamilyOrder_, subNetworksFile_);

    }

    private void
    showNetworkInterface
    (   NetworkInterfaceDescriptor nid
    )
    throws IOException
    {
        // These 14 values must stay in the same order as the 14 labels in writeHeader, and the
        // count must match the colspan in getHTMLHeader; flags become localized true/false text
        // and the weight becomes decimal text.
        writeColumnValues
        (   new String[]{
                nid.getShortName(),
                nid.getDisplayName(),
                nid.getIpAddressFamily(),
                formatIPAddress(nid.isDefaultIPAddress(), nid.getIpAddressAsString()),
                nid.getMacAddress(),
                nid.getHostName(),
                nid.getDomainName(),
                booleanToString(nid.isLocalAddress()),
                booleanToString(nid.isPrivateAddress()),
                booleanToString(nid.isIPv6Tunnel()),
                booleanToString(nid.isLinkLocalAddress()),
                booleanToString(nid.isSiteLocalAddress()),
                booleanToString(nid.isLoopbackAddress()),
                Integer.toString(nid.getWeight())
            }
        );
    }


    private String
    formatIPAddress
    (   boolean isDefault_,
        String  ipAddress_
    )
    {
        // Only the default address is wrapped in bold so it stands out in the table: an address
        // string A becomes <b>A</b>, and any other address passes through unchanged.
        WilyStringBuilder sb = new WilyStringBuilder();
        if (isDefault_) {
            sb.append("<b>");
        }
        sb.append(ipAddress_);
        if (isDefault_) {
            sb.append("</b>");
        }
        return sb.toString();
    }

    private String
    getHTMLHeader
    (   String title_
    )
    {
        String platformDescription = getPlatformDescription();
    
        // Opens html, body and the table but leaves the table open for the column headers and
        // rows; the title row's colspan of 14 spans every column written later.
        WilyStringBuilder sb = new WilyStringBuilder()
        .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">")
        .append("<html lang=\"en\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"><title>")
        .append(title_)
        .append("</title>")
        .append("</head><body><table border=\"1\"><tr><td colspan=\"14\" align=\"center\">")
        .append(localizer.IStringLocalizer_getFormattedLocalizedString("NetInterface.Network_Interfaces_Supported_By", platformDescription))
        .append(" ")
        .append(localizer.IStringLocalizer_getFormattedLocalizedString
        (   "NetInterface.Build",
            localizer.IStringLocalizer_getLocalizedString("Release_String_Key"),
            localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key")
        ))
        .append("</td></tr>");

        return sb.toString();
    }
    
    private String
    getHTMLFooter()
    {
        // Closes only body and html; writeFooter ends the table before calling this.
        return "</body></html>";
    }

    private void
    writeHeader
    ()
    throws IOException
    {
        // The title and column labels are localized, so their text depends on the bundles loaded
        // by makeStringLocalizer.
        writer.write(getHTMLHeader(localizer.IStringLocalizer_getLocalizedString("NetInterface.Network_Interfaces")));

        writeColumnHeaders
        (   new String[]{
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Name"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Display_Name"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.IP_Family"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.IP_Address"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.MAC_Address"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Host_Name"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Domain"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Local"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Private"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Tunnel"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Link_Local"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Site_Local"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Loopback"),
                localizer.IStringLocalizer_getLocalizedString("NetInterface.Weight")
            }
        );
    }
    
    private void
    writeFooter
    (   int     ipFamilyOrder_,
        String  subNetworksFile_
    )
    throws IOException
    {
        // Ends the table opened in getHTMLHeader, so the two notes that follow are plain
        // paragraphs below it.
        writer.write("</table>");

        // Only the sign of ipFamilyOrder_ matters: for example, 1 or 5 shows the IPv4-first text,
        // -2 the IPv6-first text and 0 the no-preference text.
        writer.write
        (   "<p>"
        +   localizer.IStringLocalizer_getFormattedLocalizedString
            (   "NetInterface.IPFamilyOrder",
                (ipFamilyOrder_ > 0) ?
                    localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.IPv4First")
                :
                    (ipFamilyOrder_ < 0) ?
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.IPv6First")
                    :
                        localizer.IStringLocalizer_getLocalizedString("NetInterface.IPFamilyOrder.None")
            )
        +   "</p>"
        );

        // A null file name, which main passes when no second argument is given, is shown as the
        // localized default label instead of a path.
        writer.write
        (   "<p>"
        +   localizer.IStringLocalizer_getFormattedLocalizedString
            (   "NetInterface.SubNetworksFile",
                (subNetworksFile_ == null) ?
                   localizer.IStringLocalizer_getLocalizedString("NetInterface.SubNetworksFile.Default")
                :
                    subNetworksFile_
            )
        +   "</p>"
        );

        writer.write(getHTMLFooter());
    }

    private void
    writeColumnHeaders
    (   String[] headers_
    )
    throws IOException
    {
        writer.write("<tr>");
        for (int i = 0; i < headers_.length; i++) {
            writer.write("<th>" + headers_[i] + "</th>");
        }
        writer.write("</tr>");
    }

    private void
    writeColumnValues
    (   String[] values_
    )
    throws IOException
    {
        writer.write("<tr>");
        for (int i = 0; i < values_.length; i++) {
            // A null value becomes an empty cell, so each row still has one td per column and
            // stays aligned with the headers.
            String value = (values_[i] == null) ? "" : values_[i];
            writer.write("<td>" + value + "</td>");
        }
        writer.write("</tr>");
    }
    
    private String
    getPlatformDescription
    ()
    {
        String hostname = "";
        try {
            // If the local host's canonical name can't be resolved, a localized placeholder is
            // used instead, so the title row is still written.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            hostname = localizer.IStringLocalizer_getLocalizedString("NetInterface.UnknownHost");
        }
        
        // Formats the runtime name, Java version, runtime version, vendor and host into the
        // localized description, in that argument order.
        return localizer.IStringLocalizer_getFormattedLocalizedString
        (   "NetInterface.Java_Environment",
            System.getProperty("java.runtime.name"),
            System.getProperty("java.version"),
            System.getProperty("java.runtime.version"),
            System.getProperty("java.vendor"),
            hostname
        );
    }

    private String
    booleanToString
    (   boolean b_
    )
    {
        // Flags are shown as localized words rather than Java's true/false literals.
        return localizer.IStringLocalizer_getLocalizedString
        (   b_ ? "NetInterface.True" : "NetInterface.False"
        );

    }

    private static IStringLocalizer
    makeStringLocalizer
    (   IModuleFeedbackChannel  feedback_
    )
    {

        String[] resourceBundleList = new String[]{
            "com.dorratra.introscope.agent.netinterfacetool.properties.NetInterfaceStrings",
            "com.dorratra.introscope.agent.netinterfacetool.properties.NetInterfaceReleaseStrings",
            "com.dorratra.introscope.agent.properties.AgentStrings"
        };

        // The tool uses its own string and release-string bundles
        // plus the agent strings; the agent's release strings
        // are not included.
        
        IStringLocalizer localizer =
            new MultipleResourceBundleStringLocalizer(
                feedback_,
                NetInterface.class.getClassLoader(),
                resourceBundleList
            );

        return localizer;
    }

    /**
     * The first argument may be used to set
     * the ipFamilyOrder: a positive value puts IPv4
     * first, a negative value puts IPv6 first and
     * zero means no preference. The second argument
     * may name a sub-networks file to use instead of
     * the built-in one.
     */
    public static void
    main
    (   String[] args_
    )
    {
        IModuleFeedbackChannel feedback =
            new SystemOutFeedbackChannel(NetInterface.class.getName());

        IStringLocalizer localizer = makeStringLocalizer(feedback);
        
        // Defaults to 1, the IPv4-first order, when no first argument is given; a value that isn't
        // an integer makes parseInt throw NumberFormatException.
        int ipFamilyOrder = 1;

        if (args_.length > IP_FAMILY_ORDER_ARG) {
            ipFamilyOrder = Integer.parseInt(args_[IP_FAMILY_ORDER_ARG]);
        }
        
        String subNetworksFile = null;
        
        try {
        
            InputStream subNetworksStream = null;
            
            if (args_.length > SUB_NETWORKS_ARG) {
            
                subNetworksFile = args_[SUB_NETWORKS_ARG];
                // A missing file throws FileNotFoundException, which the first catch reports
                // together with this file name.
                subNetworksStream = new FileInputStream(subNetworksFile);
            } else {
            
                // Resolved relative to the SubNetworks class's package; a null result means the
                // bundled list is absent, and the exception thrown below carries the localized
                // message to the generic catch.
                subNetworksStream = SubNetworks.class.getResourceAsStream("SubNetworks.txt");
                if (subNetworksStream == null) {
                    throw new Exception(localizer.IStringLocalizer_getLocalizedString("NetInterface.NoDefaultSubNetworksTxt"));
                }
            }

            // The .html suffix lets the browser treat the page as HTML; the rest of the name
            // follows the platform's temp-file scheme.
            File htmlFile = File.createTempFile("NetInterfaces", ".html");

            Writer writer = new FileWriter(htmlFile);

            NetInterface ipt =
                new NetInterface
                (   feedback,
                    localizer,
                    writer,
                    subNetworksStream
                );

            ipt.showAllNetworkInterfaces
            (   ipFamilyOrder,
                subNetworksFile
            );

            // Closing flushes the buffered text to disk, which must happen before the browser or
            // the console fallback reads the file.
            writer.close();

            // Use forward slashes so the file path forms a file URL.

            String htmlFileURL =
                "file:///" + htmlFile.getAbsolutePath().replace(File.separatorChar, '/');

            // The process exits with status 0 only when the browser launch reports success;
            // otherwise the file is copied to standard output instead.
            if (BrowserLauncher.openURL(htmlFileURL)) {

                System.exit(0);
            
            } else {
            
                FileInputStream fis = new FileInputStream(htmlFile);
                StreamCopier.copy(fis, System.out);
            }
        
        } catch (FileNotFoundException e) {
        
            feedback.error
            (   module,
                localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Not_Found", subNetworksFile)
            );
            
        } catch (NumberFormatException e) {
        
            feedback.error(e);

        } catch (Exception e) {
        
            feedback.error(e);
        }

        // Reached after any caught error and also after the console fallback, so both paths end
        // with status 1.
        System.exit(1);
    }
}
