/*
 * Defines string constants for the agent server: two metric names, two root names, and seven
 * labels for change and scan counters.
 */
package com.dorratra.rave.agent.api;

/**
 * Interface fields are implicitly static and final, so each string literal here is a compile-time
 * constant that is inlined into callers; changing a value requires recompiling them.
 */
public interface IRaveAgentServerConstants {
    public String METRIC_NAME = "ChangeDetector.AgentID";
    public String OLD_METRIC_NAME = "ChangeDetector.AgentName";
    
    public String CHANGE_DETECTOR_ROOT_NAME = "ChangeDetector";
    public String DATASOURCES_ROOT_NAME = "DataSources";
    
    public String DATA_POINTS_TOTAL = "Total Changes";
    public String DATA_POINTS_HAVING_CONTENT = "Total Changes With Content";
    public String ADDITION_TOTAL = "Total Addition Changes";
    public String DELETIONS_TOTAL = "Total Deletion Changes";
    public String MODIFICATIONS_TOTAL = "Total Modification Changes";
    public String DATA_POINTS_PER_INTERVAL = "Changes Sent Per Interval";
    public String COMPLETED_SCANS = "Total Completed Scans";
}
