/*
 * Records which JDBC connection created each statement and keeps a per-metric count of the
 * connections it has seen. When a traced connection method returns a Statement, finishTrace finds
 * the connection and stores the statement-to-connection pair in StatementToConnectionCache, where
 * getConnection reads it back. The connection is found on the invoked object, or on the first
 * argument when statementtype is not 0. It then hands the connection and its formatted metric name
 * to one shared ConnectionCountingBehavior. When the agent's common heartbeat runs that behavior,
 * it tallies connections per metric name and sets an integer counter for each name. A tracer must
 * be constructed before any trace, because construction creates the shared behavior.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class StatementToConnectionMappingTracer
    extends ASingleInstanceTracerFactory 
{
	/**
	 * With the value 0 the connection is the invoked object; any other value makes finishTrace
	 * read it from invocation parameter 0.
	 */
	public static final String kStatementTypeKey = "statementtype";
    public static final int kStatementTypeDefault = 0;
    public static final int kStatementTypeOracleWrapped = 1;

    private final int statementType;
    
    /**
     * Shared by all tracer instances; the class lock on addBehaviorIfNecessary keeps concurrent
     * constructors from creating or registering a second instance.
     */
    private static ConnectionCountingBehavior sConnectionCountingBehavior;
    
    private static synchronized void addBehaviorIfNecessary(IAgent agent)
	{
        if (sConnectionCountingBehavior == null) 
        {
            sConnectionCountingBehavior = new ConnectionCountingBehavior(agent);
			agent.IAgent_getCommonHeartbeat().addBehavior(sConnectionCountingBehavior, "SQL Agent connection count metric", true, 7500L, true);
        }
    }
    
	public StatementToConnectionMappingTracer(IAgent agent, AttributeListing parameters, 
			ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
                // Registering here guarantees the behavior is non-null by the time any constructed
                // tracer reaches noticeConnection.
                addBehaviorIfNecessary(agent);
                statementType = getIntegerParameter(kStatementTypeKey, kStatementTypeDefault);
	}
    
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }
    
    public final boolean ITracerFactory_isShutoff()
    {
        return false;
    }        

    /**
     * Nothing is recorded on entry, because the statement only exists once the traced method has
     * returned.
     */
    public final void ITracer_startTrace( int index, InvocationData data)
    {
        return;
    }

	public final void ITracer_finishTrace( int index, InvocationData data)
	{
            Object connection;
            if( statementType == kStatementTypeDefault ) {
                connection = data.getInvocationObject();
            } else {
                connection = data.getInvocationParameterAsObject( 0 );
            }
            // Null connections are skipped silently, while a wrong type raises an assertion and is
            // also skipped.
            if( connection == null )
                return;
            if( !(connection instanceof java.sql.Connection) ) {
                Assertion.wilyAssert( "Expected a Connection" );
                return;
            }

            Object statement = data.getInvocationReturnValueAsObject();
            if( statement == null )
                return;
            if( !(statement instanceof java.sql.Statement) ) {
                Assertion.wilyAssert( "Expected a Statement" );
                return;
            }

            // The statement is cached before counting, so getConnection still works for
            // connections that noticeConnection filters out.
            StatementToConnectionCache.sStatementToConnectionCache.put( statement, connection );
                        
            noticeConnection( data, connection );
	}
    
    /**
     * Returns null for a null statement, for a statement with no cached entry, or when the cached
     * value is not a Connection.
     */
    public static Connection getConnection( Object statement )
    {
        Connection result = null;
        if( statement != null ) {

            Object shouldBeConnection = StatementToConnectionCache.sStatementToConnectionCache.get( statement );

            if( shouldBeConnection instanceof Connection )
                result = (Connection)shouldBeConnection;
        }

        return result;
    }
    
    
    private void noticeConnection( InvocationData data, Object o )
    {
        if( o == null )
            return;
        if( !(o instanceof Connection) ) {
            Assertion.wilyAssert( "expected a Connection" );
            return;
        }

        Connection c = (Connection)o;

        // Connections whose formatted name contains "Unknown Database" remain in the statement
        // cache but are not counted under any metric.
        String metricName = formatParameterizedName(data);
        if( metricName.indexOf("Unknown Database") == -1 )
        {
			sConnectionCountingBehavior.noticeNewConnection( metricName, c );
		}
    }
    private static final class ConnectionCountingBehavior
	implements com.dorratra.util.heartbeat.ITimestampedRunnable
    {
        public ConnectionCountingBehavior( IAgent agent )
        {
            fAgent = agent;
        }
        
        /**
         * Each connection always lands in the same one of 32 maps, so locking per map lets threads
         * that notice different connections rarely contend.
         */
        private WeakIdentityHashMap getConnToMetricMap( Object o )
        {   
            return sConnToMetric[ getIndex( o ) ]; 
        }

        private int getIndex( Object o )
        {
            // The mask keeps only the low five bits, so an identity hash of 69 gives bucket 5; the
            // result stays within 0..31 even for negative hashes.
            int index = System.identityHashCode( o ) & kConnToMetricBitmap;
            return index;
        }
    
        public void noticeNewConnection( String metricName, Connection c )
        {
            WeakIdentityHashMap connections = getConnToMetricMap(  c );
            synchronized( connections ) {
                // Keys compare by identity, so a connection noticed twice keeps one entry with the
                // latest metric name and is counted only once.
                connections.put( c, metricName );
            }
        }
        
        public void ITimestampedRunnable_execute(final long nowInMillis) 
        {
            updateConnectionCounts();
        }
        
        private void updateConnectionCounts() 
        {
            // A one-element int array serves as a mutable counter, so incrementing needs no
            // re-boxing or re-put into the map.
            Map<String,int[]> metricNameToCount = new HashMap<String,int[]>(); 
            
            for( int i=0; i < kConnToMetricArraySize; i++ ) {
                Set entries = null; 
                    
                synchronized( sConnToMetric[i] ) {
                    entries = sConnToMetric[i].entrySet();
                    sConnToMetric[i].clear();
                }

                Iterator it = entries.iterator();
                int[] count;
                
                while( it.hasNext() ) {
                    WeakIdentityHashMap.Entry entry = (WeakIdentityHashMap.Entry)it.next();     
                    Object metricName = entry.getValue(); 
                    // Entries with a null metric name add nothing to any count.
                    if( metricName != null ) {    
                        count = metricNameToCount.get( metricName );
                        if( count == null )  {
                            count = new int[1];
                            metricNameToCount.put((String) metricName, count);
                        }
                        // For example, three connections mapped to the same name, even across
                        // different buckets, leave that name's count at 3.
                        ++count[0];
                    }
                }
            } 

            Iterator it = metricNameToCount.keySet().iterator();
            while (it.hasNext()) {
                String metricName = (String) it.next ();
                IIntegerFluctuatingCounterDataAccumulator accum 
                    = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
                int value = ((int[]) metricNameToCount.get(metricName))[0];
                // Only names found in this pass get a new value; the agent accumulators are
                // updated outside every bucket lock.
                accum.IIntegerCounterDataAccumulator_setValue(value);
            }
        }  
    
    
        private final IAgent fAgent;

		private static final int kConnToMetricArraySize = 32; 
		private static final int kConnToMetricBitmap = kConnToMetricArraySize - 1; 
		@SuppressWarnings("unchecked")
		private static final WeakIdentityHashMap[] sConnToMetric = new WeakIdentityHashMap[kConnToMetricArraySize];

		static {
		    for( int i=0; i < kConnToMetricArraySize; i++ ) {
			sConnToMetric[i] = new WeakIdentityHashMap();
		    }
		} 
	}
}
