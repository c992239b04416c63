/*
 * Collects the literal text of every directive keyword, plus two system property names, as string
 * constants in an abstract class that holds no state or methods. Three spellings occur: values
 * ending in a colon, values without one, and dotted property names. Each is a static final String
 * initialized by a literal, so Java treats it as a compile-time constant and copies the value into
 * every class that refers to it. Editing a value here therefore takes effect only once those
 * classes are recompiled.
 */
package com.dorratra.diagnos.cmp.directives;

// ///////////////////////////////////////////////////////////////////////////
// Constants to identify the various directives
// ///////////////////////////////////////////////////////////////////////////
public abstract class
KDiagnosDirectivesConstants {
    
    // ///////////////////////////////////////////////////////////////////////////    
    // Directive Constants
    // ///////////////////////////////////////////////////////////////////////////    
	
	/**
	 * Introscope specific system property naming the default encoding.
	 */
    public static final String  	kEncodingSystemProperty                         				= "com.dorratra.introscope.default.encoding";
    /**
     * Both property names are dotted keys rather than directive words. This key's name states
     * kilobytes as its unit, and nothing here supplies a default.
     */
    public static final String  	kAutoprobe_Size                                   				= "com.dorratra.autoprobe.logSizeInKB"; 
    /**
     * Every kToken_ value ends in a colon, and the colon is the only one in the word, so no token
     * is a prefix of another. For example, SkipPackage: does not begin SkipPackagePrefix: or
     * SkipPackageForFlag:, which keeps a starts-with test from confusing them.
     */
    public static final String  	kToken_InstrumentPoint                            				= "InstrumentPoint:";
    public static final String  	kToken_SubstituteClass                            				= "SubstituteClass:";
    public static final String  	kToken_SubstituteStaticField                     				= "SubstituteStaticField:";
    public static final String  	kToken_SubstituteStaticMethod                   				= "SubstituteStaticMethod:";
    /**
     * The value does not spell the constant name: it is IdentifyMatchingClassesAs:, ending in As.
     * Others differ too, such as TurnOn: for kToken_TurnOnFlag and IdentifyClassAs: for
     * kToken_IdentifyExactClass, so search directive text by value, not by constant name.
     */
    public static final String  	kToken_IdentifyMatchingClasses                   				= "IdentifyMatchingClassesAs:";
    public static final String  	kToken_InstrumentTraceClass                      				= "InstrumentTraceClass:";
    
    public static final String  	kToken_SkipClass                                  				= "SkipClass:";
    public static final String  	kToken_SkipMethodForClass                        				= "SkipMethodForClass:";
    public static final String  	kToken_DoNotSkipMethodForClass                   				= "DoNotSkipMethodForClass:";
    public static final String  	kToken_SkipMethodForFlag                         				= "SkipMethodForFlag:";
    public static final String  	kToken_SkipStaticMethodsForFlag                  				= "SkipStaticMethodsForFlag:";
    public static final String  	kToken_SkipPackage                                				= "SkipPackage:";
    public static final String  	kToken_SkipPackagePrefix                          				= "SkipPackagePrefix:";
    public static final String  	kToken_SetFlag                                    				= "SetFlag:";
    public static final String  	kToken_TurnOnFlag                                 				= "TurnOn:";
    public static final String  	kToken_TurnOffFlag                                 				= "TurnOff:";
    public static final String  	kToken_MarkFlagNotToggled                          				= "MarkNotToggled:";
    public static final String  	kToken_IdentifyExactClass                          				= "IdentifyClassAs:";
    public static final String  	kToken_IdentifyInheritedClass                      				= "IdentifyInheritedAs:";
    public static final String  	kToken_IdentifyDeepInheritedClass                  				= "IdentifyDeepInheritedAs:";
    public static final String  	kToken_IdentifyAnnotatedClass                        			= "IdentifyAnnotatedClassAs:";
    public static final String  	kToken_IdentifyInheritedAnnotatedClass              			= "IdentifyInheritedAnnotatedClassAs:";
    public static final String  	kToken_IdentifyDeepInheritedAnnotatedClass          			= "IdentifyDeepInheritedAnnotatedClassAs:";
    public static final String  	kToken_IdentifyCorbaClass                          				= "IdentifyCorbaAs:";
    public static final String  	kToken_IdentifyFlag                              				= "IdentifyFlagAs:";
    public static final String  	kToken_IdentifyAllClasses                         				= "IdentifyAllClassesAs:";
    /**
     * These two values are the union and intersection directive class names without the Directive
     * suffix, each followed by a colon.
     */
    public static final String  	kToken_IdentifyTwoFlagUnionAsAggregateFlag                      = "IdentifyTwoFlagUnionAsAggregateFlag:";
    public static final String  	kToken_IdentifyTwoFlagIntersectionAsAggregateFlag              	= "IdentifyTwoFlagIntersectionAsAggregateFlag:";    

    /**
     * Six of these eight values extend a plain keyword above, e.g. SubstituteClass: and
     * SubstituteClassIfFlagged:, or SkipPackagePrefix: and SkipPackagePrefixForFlag:.
     * SkipAnnotatedForFlag: and SkipIfInheritedForFlag: have no plain counterpart.
     */
    public static final String  	kToken_SubstituteClassIfFlagged                   				= "SubstituteClassIfFlagged:";
    public static final String  	kToken_SkipAnnotatedForFlag                             		= "SkipAnnotatedForFlag:";
    public static final String  	kToken_SkipClassForFlag                           				= "SkipClassForFlag:";
    public static final String  	kToken_SkipIfInheritedForFlag                     				= "SkipIfInheritedForFlag:";
    public static final String  	kToken_SkipPackageForFlag                                		= "SkipPackageForFlag:";
    public static final String  	kToken_SkipPackagePrefixForFlag                   				= "SkipPackagePrefixForFlag:";
    public static final String    	kToken_SubstituteStaticFieldIfFlagged            				= "SubstituteStaticFieldIfFlagged:";
    public static final String  	kToken_SubstituteStaticMethodIfFlagged            				= "SubstituteStaticMethodIfFlagged:";
    
    public static final String  	kToken_SetTracerClassMapping                      				= "SetTracerClassMapping:";
    public static final String  	kToken_SetTracerParameter                         				= "SetTracerParameter:";
    public static final String  	kToken_SetTracerOrdering                          				= "SetTracerOrdering:";
    
    /**
     * Two of these values spell the names of NoticeConstructorCompletionIfFlaggedDirective and
     * NoticeFieldAssignmentIfFlaggedDirective without the Directive suffix. The Scoped variants
     * insert Scoped after Notice, so they do not begin with the unscoped words.
     */
    public static final String  	kToken_SubstituteResultIfFlagged                   				= "SubstituteResultIfFlagged:";
    public static final String  	kToken_SubstituteResultByNamedProxyIfFlagged       				= "SubstituteResultByNamedProxyIfFlagged:";
    public static final String  	kToken_NoticeConstructorCompletionIfFlagged        				= "NoticeConstructorCompletionIfFlagged:";
    public static final String  	kToken_NoticeObjectCreationIfFlagged               				= "NoticeObjectCreationIfFlagged:";
    public static final String  	kToken_NoticeFieldAssignmentIfFlagged             				= "NoticeFieldAssignmentIfFlagged:";
    public static final String  	kToken_NoticeScopedObjectCreationIfFlagged         				= "NoticeScopedObjectCreationIfFlagged:";
    public static final String  	kToken_NoticeScopedFieldAssignmentIfFlagged                    	= "NoticeScopedFieldAssignmentIfFlagged:";

    public static final String  	kToken_InstrumentBootstrapClass                                	= "InstrumentBootstrapClass:";

    // ///////////////////////////////////////////////////////////////////////////    
    // Tracing Commands
    // ///////////////////////////////////////////////////////////////////////////    
    public static final String    	kStartToken_TraceAllMethods                                 	= "TraceAllMethods";
    /**
     * The kStartToken_ values carry no colon, and several are prefixes of others. TraceAllMethods
     * begins TraceAllMethodsWithThreshold and TraceAllMethodsWithParameters, TraceComplexMethods
     * begins two longer values, and TraceOneMethod begins three. Any starts-with test over these
     * must try the longer values first, or the short one would match instead.
     */
    public static final String    	kStartToken_TraceAllComplexMethods                              = "TraceAllComplexMethods";
    public static final String    	kStartToken_TraceAllComplexMethodsWithThreshold               	= "TraceAllComplexMethodsWithThreshold";
    public static final String    	kStartToken_TraceComplexMethods                                 = "TraceComplexMethods";
    public static final String    	kStartToken_TraceComplexMethodsWithParameters                 	= "TraceComplexMethodsWithParameters";
    public static final String    	kStartToken_TraceComplexMethodsWithThreshold                   	= "TraceComplexMethodsWithThreshold";
    public static final String    	kStartToken_TraceAllMethodsWithThreshold                       	= "TraceAllMethodsWithThreshold";
    public static final String    	kStartToken_TraceAllMethodsWithParameters                      	= "TraceAllMethodsWithParameters";
    public static final String    	kStartToken_TraceRemoteMethods                                 	= "TraceRemoteMethods";
    public static final String    	kStartToken_TraceOneMethod                                     	= "TraceOneMethod";
    public static final String    	kStartToken_TraceOneMethodWithLabel                            	= "TraceOneMethodWithLabel";
    public static final String    	kStartToken_ConditionallyTraceOneMethodWithLabel                = "ConditionallyTraceOneMethodWithLabel";
    public static final String    	kStartToken_TraceOneMethodWithThreshold                        	= "TraceOneMethodWithThreshold";
    public static final String    	kStartToken_TraceOneMethodWithParameters               			= "TraceOneMethodWithParameters";

    /**
     * Unlike the start values above, these end values are colon-terminated and none begins
     * another, so a starts-with test cannot confuse them.
     */
    public static final String  	kEndToken_ExactClass                            				= "OfClass:";
    public static final String  	kEndToken_IfInherits                            				= "IfInherits:";
    public static final String  	kEndToken_IfCorba                             					= "IfCorba:";
    public static final String  	kEndToken_IfFlagged                             				= "IfFlagged:"; 

    /**
     * TraceAnnotatedMethods is a prefix of TraceAnnotatedMethodsWithParameters, the same case as
     * the earlier start values.
     */
    public static final String    	kStartToken_TraceAnnotatedMethods                               = "TraceAnnotatedMethods";
    public static final String    	kStartToken_TraceAnnotatedMethodsWithParameters               	= "TraceAnnotatedMethodsWithParameters";    
    
    public static final String    	kInstrumentPointToken_InsThrowException							= "ThrowException";
    public static final String    	kInstrumentPointToken_InsCatchException							= "CatchException";
   
    public static final String    	kInstrumentPointToken_InsAgentInitialization					= "AgentInitialization";
   
    
    public static final String		kListFileTitleDirective											= "Title:";
    public static final String		kListFileDescriptionDirective									= "Description:";

    // ///////////////////////////////////////////////////////////////////////////    
    // Language Extensions
    // ///////////////////////////////////////////////////////////////////////////    
    public static final String  	kToken_SkipNamespace                                            = "SkipNamespace:";
    /**
     * The namespace and assembly variants follow the plain, Prefix, ForFlag and PrefixForFlag
     * pattern of the package keywords. The trailing colon keeps SkipNamespace: from matching
     * SkipNamespacePrefix:.
     */
    public static final String  	kToken_SkipNamespacePrefix                                      = "SkipNamespacePrefix:";
    public static final String  	kToken_SkipNamespaceForFlag                                     = "SkipNamespaceForFlag:";
    public static final String  	kToken_SkipNamespacePrefixForFlag                               = "SkipNamespacePrefixForFlag:";
    public static final String  	kToken_SkipAssembly                                             = "SkipAssembly:";
    public static final String  	kToken_SkipAssemblyPrefix                                       = "SkipAssemblyPrefix:";
    public static final String  	kToken_SkipAssemblyForFlag                                       = "SkipAssemblyForFlag:";
    public static final String  	kToken_SkipAssemblyPrefixForFlag                                = "SkipAssemblyPrefixForFlag:";

    /**
     * The attribute-marked forms mirror the annotated ones: exact, inherited and deep inherited
     * keywords, plus two tracing start values below.
     */
    public static final String  	kToken_IdentifyAttributeMarkedClass								= "IdentifyAttributeMarkedClassAs:";
    public static final String  	kToken_IdentifyInheritedAttributeMarkedClass					= "IdentifyInheritedAttributeMarkedClassAs:";
    public static final String  	kToken_IdentifyDeepInheritedAttributeMarkedClass				= "IdentifyDeepInheritedAttributeMarkedClassAs:";
    
    /**
     * TraceAttributeMarkedMethods begins TraceAttributeMarkedMethodsWithParameters, so the
     * longer-first rule for start values applies here as well.
     */
    public static final String    	kStartToken_TraceAttributeMarkedMethods                         = "TraceAttributeMarkedMethods";
    public static final String    	kStartToken_TraceAttributeMarkedMethodsWithParameters          	= "TraceAttributeMarkedMethodsWithParameters";    
    
    // ///////////////////////////////////////////////////////////////////////////
    // Dynamic Instrumentation Choke Point Exclusions
    // ///////////////////////////////////////////////////////////////////////////
    public static final String  	kToken_SkipDynamicInstrumentationNamespace                      = "SkipDynamicInstrumentationNamespace:";
    /**
     * These exclusions insert DynamicInstrumentation after Skip, so none begins with an earlier
     * skip keyword such as SkipPackage: or SkipNamespace:. This group has no ForFlag variants.
     */
    public static final String  	kToken_SkipDynamicInstrumentationNamespacePrefix               	= "SkipDynamicInstrumentationNamespacePrefix:";
    public static final String  	kToken_SkipDynamicInstrumentationPackage                       	= "SkipDynamicInstrumentationPackage:";
    public static final String  	kToken_SkipDynamicInstrumentationPackagePrefix                 	= "SkipDynamicInstrumentationPackagePrefix:";
    public static final String  	kToken_SkipDynamicInstrumentationAssembly                       = "SkipDynamicInstrumentationAssembly:";
    public static final String  	kToken_SkipDynamicInstrumentationAssemblyPrefix                 = "SkipDynamicInstrumentationAssemblyPrefix:";
    public static final String  	kToken_SkipDynamicInstrumentationClass                          = "SkipDynamicInstrumentationClass:";
    
    
	
}
