/*
 * Holds string constants whose values are key identifiers for the bizdef service. They cover
 * general service and configuration-file messages, business-centric metric building, parameter-set
 * building and post-match warnings.
 */
package com.dorratra.introscope.agent.bizdef.constants;

public class KBizDefStringKeys {
	
    // BizDef (General stuff)
    public static final String kBizDefLongName 						 =  "BizDef_Long_Name";
    public static final String kBizDefShortName 					 =  "BizDef_Short_Name";
    public static final String kStartServiceMessage 				 =  "BizDef_Settings_StartService";
    public static final String kReadingConfigFile 					 =  "BizDef_Reading_ConfigFile";
    public static final String kParsingConfigFile 					 =  "BizDef_Parsing_ConfigFile";
    public static final String kNoParsingConfigFile 				 =  "BizDef_No_Parsing_ConfigFile";
    public static final String kBuildingBizCentricMetrics	 		 =  "BizDef_Building_BizCentricMetrics";
    public static final String kBizCentricMetricsEquals	 		     =  "BizDef_BizCentricMetrics_Equals";
    
    
    /**
     * Keys for building a parameter set and for reporting that one was added.
     */
    public static final String kBuildingBizParameterSet 	 		 =  "BizDef_Building_BizParameterSet";
    public static final String kAddedBizParameterSet 				 =  "BizDef_Added_BizParameterSet";
  
    /**
     * One warning key for each post-match case: before, after and never.
     */
    public static final String kWarnPostMatchBefore 			     =  "BizDef_Warn_PostMatchBefore";
    public static final String kWarnPostMatchAfter 				     =  "BizDef_Warn_PostMatchAfter";
    public static final String kWarnPostMatchNever 				     =  "BizDef_Warn_PostMatchNever";    
    
}
