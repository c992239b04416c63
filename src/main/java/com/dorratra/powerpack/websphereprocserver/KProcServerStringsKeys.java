/*
 * Defines string keys for localized error messages; the handleError methods of WESBUtils and
 * WPSCustomFeedBackChannel take such a key and resolve it through the agent's string localizer
 * before logging the text.
 */
package com.dorratra.powerpack.websphereprocserver;

public class KProcServerStringsKeys {
    
    /**
     * The private constructor stops instances from being made, since the class only carries static
     * constants.
     */
    private KProcServerStringsKeys () {
        
    }
    
    /**
     * Each value is a key handed to the localizer, not the message text itself, so renaming a
     * value changes which localized string is found.
     */
    public final static String kErrorInDeterminingOperationNameKey = "WProcServer_Error_Determining_Operation_Name";
    
    public final static String kErrorInDeterminingModuleNameKey = "WProcServer_Error_Determining_Module_Name";
    
    public final static String kErrorInDeterminingMediationComponentNameKey = "WProcServer_Error_Determining_Mediation_Component_Name";
    
    public final static String kErrorInDeterminingSelectorComponentNameKey = "WProcServer_Error_Determining_Selector_Component_Name";
    
    public final static String kErrorInDeterminingIMapComponentNameKey = "WProcServer_Error_Determining_IMap_Component_Name";
    
    public final static String kErrorInDeterminingPrimitiveNameKey  = "WProcServer_Error_Determining_Primitive_Name";
    
    public final static String kErrorInDeterminingPrimitiveTypeKey = "WProcServer_Error_Determining_Primitive_Type";
    
    public final static String kErrorInDeterminingSelectorNameKey = "WProcServer_Error_Determining_Selector_Name";
    
    /**
     * Despite the ErrorMessage suffix in their names, these constants also hold keys rather than
     * text.
     */
    public final static String kTaskErrorMessage = "WProcServer_Error_HumanTaskName";
    
    public final static String kJavaCompErrorMessage = "WProcServer_Error_JavaComponentName";
    
    public final static String kBPNameErrorMessage = "WProcServer_Error_BPName";
    
    public final static String kRecordNameErrorMessage = "WProcServer_Error_RecordName";
    
    public final static String kTTErrorMessage = "WProcServer_Error_TT";
    
    public final static String kErrorResponseFlowInvocationStyle = "WProcServer_Error_ResponseFlow_Invocation_Style";

    
}
