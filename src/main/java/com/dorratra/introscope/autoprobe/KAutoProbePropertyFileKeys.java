/*
 * Holds the property keys that autoprobe settings are read under, grouped into file locations and
 * load-time options.
 */
package com.dorratra.introscope.autoprobe;

public final class KAutoProbePropertyFileKeys
{
    /**
     * The private constructor means the class is only a holder for constants and is never
     * instantiated.
     */
    private KAutoProbePropertyFileKeys()
    {
        super();
    }
    
    
    
    // DIRECTIVE FILE KEYS, PROPERTY FILE TO PUBLIC LOG, INTERNAL AUDIT TRAIL

    public final static String  kAutoProbeKey_Enable = "introscope.autoprobe.enable";
    public final static String  kAutoProbeKey_LogFile = "introscope.autoprobe.logfile";
    public final static String  kAutoProbeKey_DirectivesFile = "introscope.autoprobe.directivesFile";

    // LOAD(PROCESSing time) OPTIONS
    public final static String  kAutoProbeKey_ProcessUnnamedClasses = "introscope.autoprobe.processUnnamedClasses";
    public final static String  kAutoProbeKey_MetaDataCacheType = "introscope.autoprobe.metaDataCacheType";
    public final static String  kAutoProbeKey_MetaDataCacheLimit = "introscope.autoprobe.metaDataCacheLimit";
    
    /**
     * The key ends in ".enable", unlike the other load options.
     */
    public final static String  kAutoProbeKey_DeepInheritance = "introscope.autoprobe.deepinheritance.enable";

}
