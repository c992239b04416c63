/*
 * Collects member names used with the reflection helpers so each is spelled in one place. Each
 * must match the engine's member exactly: a mismatch only shows at run time as
 * NoSuchFieldException or NoSuchMethodException.
 */
package com.dorratra.soaextension.tibcobw;

/**
 * Names of the BusinessWorks fields and methods the tracers reach by reflection.
 */
public interface KConstants
{
  /**
   * A zero-length argument array passed to Method.invoke for no-argument calls. It has no elements
   * to change, so one instance is shared.
   */
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  /** The job's field holding its variables map. */
  public static final String kF_Job_M = "m";

  public static final String kM_JobPool_getName = "getName";
  public static final String kM_JobPool_getActiveJobCount = "getActiveJobCount";
  public static final String kM_JobPool_getErrorCount = "getErrorCount";
  public static final String kM_JobPool_getRunningJobCount = "getRunningJobCount";
  public static final String kM_JobPool_getThreadCount = "getThreadCount";

  public static final String kM_ExpandedName_makeName = "makeName";
  public static final String kM_ContextUtils_getSoapMessageAsString = "getSoapMessageAsString";
  public static final String kM_XmlElementHelper_createXmlElement = "createXmlElement";

  /** The Hawk method object's field holding its microagent. */
  public static final String KF_hawkMicroAgentMethodField = "microAgent";
  /** The microagent's field holding the job pool. */
  public static final String KF_hawkMicroAgentField = "jobPool";

  public static final String kF_SoapServiceConfigAdapter_endpointName = "endpointName";
}
