/*
 * Holds shared constants for the portal extension: a class loader name, separator characters for
 * metric names, integer codes for portal component kinds, property keys for component attributes,
 * a stream name and the display strings for metric path segments. Every field of an interface is
 * implicitly public, static and final, so all of these except kModule are compile-time constants.
 */
package com.dorratra.introscope.ext.util;

import com.dorratra.util.feedback.Module;

/**
 * Different constants used across java classes.
 * 
 */
public interface KConstants
{
    String kWPMClassLoaderName = "com.dorratra.powerpack.weblogicportalbea.extension.WPMClassLoader";
    /**
     * Consists of two kchMetricComponentSeparator characters written back to back.
     */
    public final String kPortalComponentRelationshipMapper = "||";

    /** The WebLogic Portal module */
    public Module kModule = new Module("Weblogic Portal");
    
    char kchMetricComponentSeparator = '|';

    /**
     * The type codes are distinct values from 0 to 6, with 0 for an unknown kind, so a new kind
     * needs an unused value.
     */
    int kPortalComponentUnknownType = 0;
    int kPortalComponentDesktopType = 1;
    int kPortalComponentBookType = 2;
    int kPortalComponentPageType = 3;
    int kPortalComponentPortletType = 4;
    int kPortalComponentProxyPortletType = 5;
    int kPortalComponentJavaPortletType = 6;

    String kPortalComponentProperty_DefinitionLabel = "definitionLabel";
    String kPortalComponentProperty_ControlTitle = "title";

    String kPortalComponentProperty_DesktopBook = "desktopBook";
    String kPortalComponentProperty_BackingFile = "backingFile";
    String kPortalComponentProperty_DefaultPageName = "defaultPage";

    String kPortalComponentProperty_ParentBook = "parentBook";
    String kPortalComponentProperty_ParentPage = "parentPage";

    String kWorkstationStream = "WeblogicPortalWorkstationTypeViewStream";

    String kWLPWeblogicPortalSegmentStr = "WebLogic Portal";
    String kWLPDesktopsSegmentStr = "Desktops";
    String kWLPBookSegmentStr = "Book";
    String kWLPPageSegmentStr = "Page";
    String kWLPPortletSegmentStr = "Portlet";
    String kWLPProxyPortletSegmentStr = "ProxyPortlet";
    String kWLPJavaPortletSegmentStr = "JavaPortlet";
}
