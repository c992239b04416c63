/*
 * Turns one parsed PerfData into Introscope metrics under a per-host prefix. The overall response
 * time and a per-request counter are always recorded. The operation, cache-hit and cache-size
 * metrics follow only when the parser set monitoringOn. Each metric name is the prefix plus a
 * fixed suffix, and the factory's safeGet methods return the accumulator for that name. A counter
 * whose flag is not 1 is given the caller's blame snapshot through forceMetricToExist instead of
 * an incident.
 */
package com.dorratra.powerpack.siteminder.webagenttracer;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

final class MetricReporter {

    /**
     * Constants that define the metrics to be reported.
     */
    private static final String kAverageReponseTime                  = "|Operations:Average Response Time (ms)";
    /**
     * Each suffix starts with '|' so it extends the host segment of the prefix; the part after ':'
     * names the metric within that path.
     */
    private static final String kReponsesPerInterval                 = "|Operations:Responses Per Interval";
    private static final String kOperationsLoginAverageReponseTime   = "|Operations|Login:Average Response Time (ms)";
    private static final String kOperationsLoginReponsesPerInterval  = "|Operations|Login:Responses Per Interval";
    private static final String kOperationsAuthorizeAverageReponseTime = "|Operations|Authorize:Average Response Time (ms)";
    private static final String kOperationsAuthorizeReponsesPerInterval = "|Operations|Authorize:Responses Per Interval";
    private static final String kOperationsIsProtectedAverageReponseTime = "|Operations|IsProtected:Average Response Time (ms)";
    private static final String kOperationsIsProtectedReponsesPerInterval = "|Operations|IsProtected:Responses Per Interval";
    private static final String kOperationsValidationAverageReponseTime = "|Operations|Validation:Average Response Time (ms)";
    private static final String kOperationsValidationReponsesPerInterval = "|Operations|Validation:Responses Per Interval";

    /**
     * Resource and user-session cache metrics, each with hit and miss counters, an average of the
     * current size and a last-value maximum size.
     */
    private static final String kCachingResourceHitsPerInterval      = "|Caching|Resource:Hits Per Interval";
    private static final String kCachingResourceMissesPerInterval    = "|Caching|Resource:Misses Per Interval";
    private static final String kCachingResourceAverageCacheSize     = "|Caching|Resource:Average Cache Size (records)";
    private static final String kCachingResourceMaxCacheSize         = "|Caching|Resource:Max Cache Size (records)";

    private static final String kCachingUserSessionHitsPerInterval   = "|Caching|User Session:Hits Per Interval";
    private static final String kCachingUserSessionMissesPerInterval = "|Caching|User Session:Misses Per Interval";
    private static final String kCachingUserSessionAverageCacheSize  = "|Caching|User Session:Average Cache Size (records)";
    private static final String kCachingUserSessionMaxCacheSize      = "|Caching|User Session:Max Cache Size (records)";
    
    /**
     * Needs a PerfData whose host is non-null; parseSMHeader always sets field 0, so a parsed
     * header always has one, and a null host would throw here before any metric is recorded.
     */
    void reportData(DataAccumulatorFactory factory, PerfData perfData, BlameStackSnapshot snapShot) {

        // Colons in the host become underscores because ':' separates the path from the metric
        // name; host "web01:8080" gives the prefix "SiteMinder PowerPack|Web Agents|web01_8080".
        String prefix = new StringBuffer(SMWebAgentTracer.kSMPrefix).append(perfData.host.replace(':', '_')).toString();
        
        // Response time is end minus start in the header's units, cast to int; start 1000 and end
        // 1250 record a data point of 250.
        factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                append(kAverageReponseTime).toString()).
                IIntegerAggregatingDataAccumulator_recordDataPoint((int)(perfData.endTime - perfData.startTime));

        // Exactly one incident per call, that is per reported request, whatever the monitoring
        // flag.
        factory.safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                append(kReponsesPerInterval).toString()).
                ILongIntervalCounterDataAccumulator_addSingleIncident();

        // monitoringOn is true only when the header had at least four fields, so a header with
        // just host, start and end yields only the two metrics above.
        if (perfData.monitoringOn) {
            // report the values for the data counters
            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kOperationsLoginAverageReponseTime).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.loginTime);

            // One local is reused for each interval counter in turn; every counter is fetched
            // before its flag is tested, so its name is requested in both branches.
            ILongIntervalCounterDataAccumulator longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kOperationsLoginReponsesPerInterval).toString());
            // Only a flag of exactly 1 counts an incident; 0, a missing field (default 0) or any
            // other value calls forceMetricToExist with the snapshot instead.
            if (perfData.loginCalled == 1) 
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else 
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
            
            // Operation times are recorded even when the matching called flag is not 1, so an
            // operation absent from the header adds its default of 0 to the average.
            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kOperationsAuthorizeAverageReponseTime).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.authorizeTime);
            
            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kOperationsAuthorizeReponsesPerInterval).toString());
            if (perfData.authorizeCalled == 1) 
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else 
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);

            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kOperationsValidationAverageReponseTime).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.validationTime);
            
            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kOperationsValidationReponsesPerInterval).toString());
            if (perfData.validationCalled == 1) 
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else 
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);

            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kOperationsIsProtectedAverageReponseTime).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.isProtectedTime);
            
            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kOperationsIsProtectedReponsesPerInterval).toString());
            if (perfData.isProtectedCalled == 1) 
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            else 
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
                
            // Cache hits and misses follow the same rule as the operation counters: an incident
            // only for the value 1.
            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kCachingResourceHitsPerInterval).toString());
            if (perfData.resourceCacheHit == 1) {
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            else { 
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
            }
            
            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kCachingResourceMissesPerInterval).toString());
            if (perfData.resourceCacheMiss == 1) {
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            else {
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
            }

            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kCachingUserSessionHitsPerInterval).toString());
            if (perfData.userSessionCacheHit == 1) {
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            else {
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
            }

            longIntervalCounterDataAccumulator = factory
                    .safeGetLongIntervalCounterDataAccumulator(new StringBuffer(prefix).
                            append(kCachingUserSessionMissesPerInterval).toString());
            if (perfData.userSessionCacheMiss == 1) {
                longIntervalCounterDataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
            else {
                longIntervalCounterDataAccumulator.forceMetricToExist(snapShot);
            }

            // The average-size metrics average, across requests, the current sizes taken from
            // fields 26 and 27.
            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kCachingResourceAverageCacheSize).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.resourceCacheSize);

            factory.safeGetIntegerAverageDataAccumulator(new StringBuffer(prefix).
                    append(kCachingUserSessionAverageCacheSize).toString()).
                    IIntegerAggregatingDataAccumulator_recordDataPoint(perfData.userSessionCacheSize);

            // Max sizes go to a fluctuating counter through setValue, so each request's value
            // replaces the previous one rather than being averaged; PerfData has already raised
            // each max to at least its current size.
            factory.safeGetLongFluctuatingCounterDataAccumulator(new StringBuffer(prefix).
                    append(kCachingResourceMaxCacheSize).toString()).
                    ILongCounterDataAccumulator_setValue(perfData.resourceCacheMaxSize);

            factory.safeGetLongFluctuatingCounterDataAccumulator(new StringBuffer(prefix).
                    append(kCachingUserSessionMaxCacheSize).toString()).
                    ILongCounterDataAccumulator_setValue(perfData.userSessionCacheMaxSize);

        }
    }
}
