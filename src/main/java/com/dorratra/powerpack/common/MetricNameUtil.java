/*
 * Supplies metric-name suffixes and a helper that removes reserved characters from a metric name.
 */
package com.dorratra.powerpack.common;

public final class MetricNameUtil
{
    public static final String kstMetricNameSuffix_ResponseTime       = ":Average Response Time (ms)";
    public static final String kstMetricNameSuffix_IntervalCount_New  = ":Responses Per Interval";
    public static final String kstMetricNameSuffix_IncResponseTime    = ":Incremental Response Time (ms)";

    /**
     * Replaces every ':' and '|' with '-', so "a:b|c" becomes "a-b-c"; a null name throws
     * NullPointerException.
     */
    public static String sanitizeMetricName( String metricName )
    {
        String result = metricName;
        result = result.replace( ':', '-' );
        result = result.replace( '|', '-' );
        return result;
    }
}
