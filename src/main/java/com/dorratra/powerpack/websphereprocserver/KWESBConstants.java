/*
 * Gathers constants for the WESB probe: brace-delimited placeholder tokens, default names used
 * when a real name cannot be found, fully qualified store keys, the characters for making resource
 * names safe, and process-related keys and values. WESBUtils implements this interface, which lets
 * it read kIllegalResourceChars and kResourceReplacementChar without qualifying them.
 */
package com.dorratra.powerpack.websphereprocserver;

/**
 * 
 * Constants used by the WESB probe 
 *
 */
public interface KWESBConstants {
	
	/**
	 * Metric Placeholders
	 */
		
	final static String  kOperationNamePlaceholder = "{operationname}";
	
	/**
	 * Each placeholder keeps its braces, so code matching it must match the literal braced text,
	 * such as {modulename}.
	 */
	final static String  kModuleNamePlaceholder = "{modulename}";
	
	final static String  kComponentNamePlaceholder = "{componentname}";
	
	final static String  kPrimitiveNamePlaceholder = "{primitivename}";
	
	final static String  kPrimitiveTypeNamePlaceholder = "{primitivetype}";
	
	final static String  kSelectorNamePlaceholder = "{selector}";
	
	
	
	final static String kprocessTypePlaceholder = "{processtype}";
	
	final static String kprocessNamePlaceholder = "{processname}";
	
	/**
	 * Plain names rather than placeholders; unlike the tokens above they carry no braces.
	 */
	final static String  kBPName = "BusinessProcesses";
	
	final static String kStateMachineName = "BusinessStateMachines";
	
	/**
	 * Defaults when names could not be determined 
	 */
	final static String kUnknownOperationName = "UnknownOperationName";
	
	final static String kUnknownModuleName = "UnknownModuleName";
	
	final static String kUnknownComponentName = "UnknownComponentName";
	
	final static String kUnknownPrimitiveName = "UnknownPrimitiveName";
	
	final static String kUnknownPrimitiveType = "UnknownPrimitiveType";
	
	final static String kUnknownSelectorName = "UnknownSelectorName";
	
	/**
	 * Store constants 
	 */
		
	final static String  kOperationNameKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.OperationNameKey";
	
	/**
	 * Store keys are full dotted names under the package path with a nameformatter segment, one
	 * for each kind of name listed with the placeholders above.
	 */
	final static String  kModuleNameKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.ModuleNameKey";
	
	final static String  kComponentNameKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.ComponentNameKey";
	
	final static String  kPrimitiveNameKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveNameKey";
	
	final static String  kPrimitiveTypeKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.PrimitiveTypeKey";
	
	final static String  kSelectorKey = "com.dorratra.powerpack.websphereprocserver.nameformatter.SelectorKey";
	
	
	/**
	 * Constants for string handling
	 */
	
	final static char[] kIllegalResourceChars = 
	{':'};
		
	/**
	 * WESBUtils.formatToBeResourceSafe passes this character and kIllegalResourceChars to
	 * StringUtils.replaceIllegalChars; adding a character to the array widens what that method is
	 * asked to replace.
	 */
	final static char kResourceReplacementChar = '_';
	
	final static String kTTWPSprocessTypekey = "com.dorratra.introscope.wps.processtype";
	
	final static String kTTWPSprocessNamekey = "com.dorratra.introscope.wps.processname";
	
	final static String kTTProcessNodekey = "processnodetype";
	
	final static String kTTProcessNodeval = "processnodeval";
	
	/**
	 * These node values are strings, not numbers, so comparisons against them must be done as
	 * text.
	 */
	final static String kTTProcessNode = "4";
	
	final static String kTTStateMachineNode = "10";
	
	final static String kTTStateMachineKey =  "businessstatemachine";
	
	final static String kTTProcessNameKey = "businessprocess";
	
	final static String kTTMediationFlowKey = "mediationflow";
	
	final static String kTTMediationFlowOp = "mediationflowoperation";
	
	final static String kTTAdapterOutBound = "adapternode";
	
	/**
	 * Plain labels with no package prefix, unlike the kTTWPS keys above.
	 */
	final static String kPiid = "Piid";
	
	final static String kTimestamp = "Timestamp";
	
	final static String kCorID = "CorID";
	
}
