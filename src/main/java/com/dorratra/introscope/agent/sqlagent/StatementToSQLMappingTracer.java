/*
 * Remembers, for each JDBC statement returned by a traced create, prepare or allocate call, the
 * SQL it was made with and its kind, so later code can look these up by statement. finishTrace
 * reads the SQL argument at the configured index and normalizes it twice with StatementNormalizer,
 * once for metric names and once for display, both capped by the configured length. It maps the
 * probed method name to Dynamic, Prepared or Stored Procedures and stores an SQLAndTypeRecord
 * under the statement in a concurrent weak identity map, which the static getters read. A separate
 * raw-to-normalized cache keeps one map per thread plus 32 shared maps, and
 * clearRawToNormalizeCache empties both.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.IWeakMap;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class StatementToSQLMappingTracer
    extends ASingleInstanceTracerFactory
    implements com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory
{
    /**
     * Buckets for the shared maps; the mask of 31 picks a bucket from the low five bits of a hash.
     */
    private static final int kMapCount = 32;
    private static final int kMapBitField = kMapCount - 1;

    /**
     * Accessed through putWeak and getWeak; these back putMapping, putBlameMapping and every
     * getter below.
     */
    private static final com.dorratra.util.adt.IWeakIdentityMap concStatementToSQL;
    private static final com.dorratra.util.adt.IWeakMap concRawToNorm;
    private static final com.dorratra.util.adt.IWeakIdentityMap concStatementToBlameKey;
    private static final WeakIdentityHashMap[] sStatementToSQLMaps;
    private static final ThreadLocal sStatementToSQLThreadLocal;
    /**
     * Shared raw-to-normalized buckets; because buckets are chosen by String hash, any string
     * equal to a stored key finds the same bucket.
     */
    private static final WeakHashMap[] sRawToNormalizedSQLMaps;
    private static final ThreadLocal sRawToNormalizedSQLThreadLocal;
    private static final Map sStatementTypeMap;
    private static SQLAgentConfiguration fConfiguration;
    /**
     * Each thread's raw-to-normalized map is added here on its first use, so
     * clearRawToNormalizeCache can reach maps owned by other threads.
     */
    private static final WeakHashSet localweakMaps = new WeakHashSet();
    
    static void setLocalWeakMap(WeakHashMap weakMap)
    {
    	boolean hasRef = localweakMaps.contains(weakMap);
    	if (!hasRef)
    	{
    		localweakMaps.add(weakMap);
    	}
    }

    static
    {
        sStatementToSQLMaps = new WeakIdentityHashMap[kMapCount];
        sRawToNormalizedSQLMaps = new WeakHashMap[kMapCount];
        for( int i=0; i < kMapCount; i++ )
        {
            sStatementToSQLMaps[i] = new WeakIdentityHashMap();
            sRawToNormalizedSQLMaps[i] = new WeakHashMap();
        }

        // Keys are probe method names; finishTrace rejects a probe on any method not listed here.
        sStatementTypeMap = new HashMap();
        sStatementTypeMap.put( "createStatement", "Dynamic" );
        sStatementTypeMap.put( "prepareStatement", "Prepared" );
        sStatementTypeMap.put( "prepareCall", "Stored Procedures" );
        sStatementTypeMap.put( "allocateStatement", "Dynamic" );
        sStatementTypeMap.put( "allocatePreparedStatement", "Prepared" );
        sStatementTypeMap.put( "allocateCallableStatement", "Stored Procedures" );

        sStatementToSQLThreadLocal =
            new ThreadLocal()
            {
                protected Object initialValue()
                {
                    return new WeakIdentityHashMap();
                }
            };

        // initialValue runs once per thread, so each new thread map is registered exactly when it
        // is created.
        sRawToNormalizedSQLThreadLocal =
            new ThreadLocal()
            {
                protected Object initialValue()
                {
                	WeakHashMap weakMap = new WeakHashMap();
                	setLocalWeakMap(weakMap);
                	
                    return weakMap;
                }
            };
		// The factory decides which map implementations back the statement maps; with no agent the
		// local fallback below is used instead.
		com.dorratra.util.adt.IConcurrentMapFactory factory = null;
		// If no agent is available during class loading, the fallback factory is used and
		// fConfiguration is left to the first tracer made.
		try
		{
			factory = AgentShim.getAgent().IAgent_getConcurrentMapFactory();
			fConfiguration = SQLAgentConfiguration.getInstance(AgentShim.getAgent());
		}
		catch( AgentNotAvailableException e )
		{
			factory = new com.dorratra.util.adt.IConcurrentMapFactory() 
			{
				public java.util.Map getConcurrentMap(java.lang.String arg1)
				{
					return new HashMap();
				}
				
				public IAgedMap getConcurrentAgingMap(java.lang.String arg1)
				{
					return null;
				}
				
				public IWeakMap getConcurrentWeakMap(java.lang.String arg1)
				{
					return null;
				}
				
				public IWeakIdentityMap getConcurrentWeakIdentityMap(java.lang.String arg1)
				{
					return null;
				}
				
				public void startConcurrentMapFactory(com.dorratra.util.feedback.IModuleFeedbackChannel arg1,
						com.dorratra.util.heartbeat.IntervalHeartbeat arg2)
				{
				}
				
				public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(
						java.lang.String arg1)
				{
					return null;
				}
				
				public java.util.Map getConcurrentCappedMap(java.lang.String arg1)
				{
					return null;
				}
			};
		}
		// Created once per class load and shared by every tracer instance and thread.
		concStatementToSQL = factory.getConcurrentWeakIdentityMap( "StatementToSQLMap" );
		concStatementToBlameKey = factory.getConcurrentWeakIdentityMap( "StatementToBlameKeyMap" );
		concRawToNorm = factory.getConcurrentWeakMap( "rawToNormMap" );
    }

	public static final String kSQLParameterIndexKey = "sqlparameterindex";

	private final int sqlParameterIndex;

	public StatementToSQLMappingTracer(IAgent agent, AttributeListing parameters, 
			ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		// Fills in the configuration when static initialization had no agent; the normalizers and
		// the raw-SQL check in finishTrace read it.
		if (fConfiguration == null)
			fConfiguration = SQLAgentConfiguration.getInstance(agent);
		// Defaults to 0, meaning the SQL is taken from the first argument.
		sqlParameterIndex = getIntegerParameter(kSQLParameterIndexKey, 0);
	}
    
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }
    
    public final boolean ITracerFactory_isShutoff()
    {
        return false;
    }        

    public final void ITracer_startTrace( int index, InvocationData data)
    {
        return;
    }

	public final void ITracer_finishTrace( int index, InvocationData data)
	{
            Object statement = data.getInvocationReturnValueAsObject();
            if( statement == null ) 
                return;
            if( !(statement instanceof java.sql.Statement) ) {
                Assertion.wilyAssert( "Expected a Statement" );
                return;
            }

            // Calls with no arguments, such as a no-argument createStatement, record nothing here.
            int numParameters = data.getInvocationParameterCount();
            if( numParameters == 0 ) 
            {
                Assertion.wilyAssert( "No parameters are available" );
                return;
            }

            Object sql = data.getInvocationParameterAsObject( sqlParameterIndex );
            // A null SQL argument becomes the text "null", so normalization and the mapping still
            // take place.
            String rawSQL = "null";
            
            if(sql != null)
            {
            	rawSQL = sql.toString();
            }

            String normalizedSqlForMetricName = normalizeForMetricName( rawSQL );
            if( normalizedSqlForMetricName == null ) {
                Assertion.wilyAssert( "Normalization didn't work" );
                return;
            }
            // The display form is built from both the raw text and the metric-name form.
            String normalizedSqlForUserView = normalizeForUserView(rawSQL, normalizedSqlForMetricName);
            if( normalizedSqlForUserView == null ) {
                Assertion.wilyAssert( "Normalization didn't work" );
                return;
            }

            // For example, a probe on prepareCall yields "Stored Procedures".
            String sqlType = (String) sStatementTypeMap.get( getProbeIdentification().getProbeMethodName() );
            if( sqlType == null ) {
                Assertion.wilyAssert( "Couldn't figure out SQL statement type" );
                return;
            }

            // Stays null unless the configuration asks for raw SQL, and also when that check
            // throws, so getRawSQL then returns null.
            String rawSQLinMap = null;
            try
            {
               	if (fConfiguration.shouldIncludeRawSQL())
               	{
               		rawSQLinMap = rawSQL;
               	}
               		
            }
            catch (Exception e)
            {
            	// on failure the raw SQL is simply left out of the mapping
            }
            
			putMapping( statement, rawSQLinMap, normalizedSqlForMetricName, normalizedSqlForUserView, sqlType );
	}

    private static int getIndex( Object key )
    {
        // Masking keeps negative hashes in range, for example -7 & 31 = 25.
        return key.hashCode() & kMapBitField;
    }
    private static void putInStaticStatementMap( Object key, Object value )
    {
        WeakIdentityHashMap map = sStatementToSQLMaps[ getIndex(key) ];
        synchronized (map) {
            map.put( key, value );
        }
    }

    private static void putInStaticRawMap( Object key, Object value )
    {
        // The bucket is chosen before the key is pooled; String hashes by content, so the pooled
        // copy and any equal string select the same bucket.
        WeakHashMap map = sRawToNormalizedSQLMaps[ getIndex(key) ];
        key = CanonicalObjectPool.getCanonicalString( (String) key );
        synchronized (map) {
            map.put( key, value );
        }
    }

    private static Object getFromStaticStatementMap( Object key )
    {
        WeakIdentityHashMap map = sStatementToSQLMaps[ getIndex(key) ];
        synchronized (map) {
            return map.get( key );
        }
    }

    private static Object getFromStaticRawMap( Object key )
    {
        WeakHashMap map = sRawToNormalizedSQLMaps[ getIndex(key) ];
        synchronized (map) {
            return map.get( key );
        }
    }

    public static void putMapping( Object statement, String rawSQL, 
     		String sqlForMetricName, String sqlForUserView, String sqlType )
    {
         SQLAndTypeRecord rec = new SQLAndTypeRecord(rawSQL,sqlForMetricName, sqlForUserView,sqlType);

    	   concStatementToSQL.putWeak( statement,rec );
    }

    public static void putBlameMapping( Object statement, Object blameKey )
    {
          concStatementToBlameKey.putWeak( statement, blameKey );
    }

    private static WeakIdentityHashMap getThreadLocalMap()
    {
        return (WeakIdentityHashMap)sStatementToSQLThreadLocal.get();
    }

    private static WeakHashMap getRawToNormalizedThreadLocalMap()
    {
        return (WeakHashMap)sRawToNormalizedSQLThreadLocal.get();
    }
    
    /**
     * The shared map receives the pooled key, while the calling thread's own map keeps the
     * caller's string.
     */
    public static void putRawToNormalizedMapping( String raw, String normalized )
    {
    	putInStaticRawMap( raw, normalized );
    	WeakHashMap localMap = getRawToNormalizedThreadLocalMap();
    	// The lock is needed despite the map being per-thread, because clearRawToNormalizeCache
    	// clears it from another thread under the same lock.
    	synchronized (localMap) {
    		localMap.put( raw, normalized );
    	}
    }

    /**
     * Checks the thread's own map first. A hit in the shared map is copied into
     * it under the pooled key. Returns null when neither map holds the raw SQL.
     */
    public static String getRawToNormalizedMapping( String raw )
    {
    	WeakHashMap localMap = getRawToNormalizedThreadLocalMap();
    	String answer;
    	synchronized (localMap) {
    		answer = (String)localMap.get( raw );
    	}
    	if( answer == null ) {
    		answer = (String)getFromStaticRawMap(raw);
    		if( answer != null ) {
    			raw = CanonicalObjectPool.getCanonicalString(raw);
    			synchronized (localMap) {
    				localMap.put( raw, answer );
    			}
    		}
    	}
		return answer;
    }

    private String normalizeForMetricName(String sql) 
	{
		String answer = 
			StatementNormalizer.normalizeSQL( sql,
				fConfiguration.getNormalizedMaxSQLLength());
		return answer;
	}

    private String normalizeForUserView(String sql, String normalizedForMetricName) 
	{
		String answer =  
			StatementNormalizer.normalizeSQLForUserView(sql, 
					normalizedForMetricName,
				fConfiguration.getNormalizedMaxSQLLength());
		return answer;
	}
    
    public static String getSQL( java.sql.Statement s )
    {
        return getSQL( s, true );
    }

    /**
     * Returns null for a null statement or one with no record; the flag chooses between the
     * metric-name form and the display form.
     */
    public static String getSQL( java.sql.Statement s, boolean forMetricName )
    {
        String result = null;

        if( s != null ) {
        	SQLAndTypeRecord record = 
                (SQLAndTypeRecord)concStatementToSQL.getWeak(s);
            
            if( record != null ) {
        		if( forMetricName ) {
        			result = record.fSQLForMetricName;
        		}
        		else {
        			result = record.fSQLForUserView;
        		}
            }
        }
        return result;
    }
    
    /**
     * Also returns null when raw SQL was excluded by configuration or the record came from the
     * four-argument putMapping.
     */
    public static String getRawSQL( java.sql.Statement s )
    {
        String result = null;

        if( s != null ) {
        	SQLAndTypeRecord record = 
                (SQLAndTypeRecord)concStatementToSQL.getWeak(s);
            
            if( record != null ) {
       			result = record.fRawSQL;
            }
        }
        return result;
    }

    public static String getSQLType( java.sql.Statement s )
    {
        if( s != null ) {
        	SQLAndTypeRecord record = 
                (SQLAndTypeRecord)concStatementToSQL.getWeak( s );
            
            if( record != null )
                return record.fType;
        }
        return null;
    }

    /**
     * A blame key exists only if putBlameMapping was called for this statement; finishTrace never
     * sets one.
     */
    public static Object getBlameKey( java.sql.Statement s )
    {
        if( s != null ) 
            return concStatementToBlameKey.getWeak(s);
        return null;
    }

    /**
     * One record per traced statement; fRawSQL may be null, while finishTrace always supplies the
     * other three.
     */
    private static final class SQLAndTypeRecord
    {
        public String fSQLForMetricName;
        public String fSQLForUserView;
        public String fType;
        public String fRawSQL;

        public SQLAndTypeRecord( String rawSQL, String sqlForMetricName, 
        		String sqlForUserView, String type )
        {
        	fRawSQL = rawSQL;
        	fSQLForMetricName = sqlForMetricName;
            fSQLForUserView = sqlForUserView;
            fType = type;
        }
    }

	/**
	 * Each of these returns true, telling the tracing framework it may cache invocation data,
	 * tracer instances and component names for this factory.
	 */
	public boolean canCacheInvocationData() { return true; }
	public boolean canCacheTracerInstances() { return true; }
	public boolean canCacheComponentNames() { return true; }

    /**
     * Records a statement without raw SQL by passing null for that field.
     */
    public static void putMapping(Object shouldBeStatement,
			String normalizedSQLForMetricName,
			String normalizedSQLForUserView,
			String kdynamicsqlstring) 
	{
		putMapping(shouldBeStatement, null, normalizedSQLForMetricName, 
			normalizedSQLForUserView, kdynamicsqlstring);
		
	}
	
	public static void clearRawToNormalizeCache()
	{
		// drop entries of every thread-local map, then of the shared maps
		java.util.Iterator itr = localweakMaps.iterator();
		while (itr.hasNext())
		{
			WeakHashMap weakMap  = (WeakHashMap)itr.next();
			synchronized (weakMap) {
				weakMap.clear();
			}
		}
		
		// Each shared map is cleared under the same lock its readers and writers take, so none is
		// seen half-cleared; entries added after a map's turn survive.
		for( int i = 0; i < kMapCount; i++ )
		{
			synchronized (sRawToNormalizedSQLMaps[i]) {
				sRawToNormalizedSQLMaps[i].clear();
			}
		}
		
	}
}
