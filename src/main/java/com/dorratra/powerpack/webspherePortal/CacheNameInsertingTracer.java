package com.dorratra.powerpack.webspherePortal;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.powerpack.webspherePortal.utils.CacheNameCacheHashMap;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * This tracer reports on how often a particular cache is being referenced.
 */
public class CacheNameInsertingTracer extends ASingleInstanceTracerFactory
{


  /** Place holder for cache name */
  private static final String kCacheNamePlaceHolder = "{CacheName}";

  
  /** Reference to the cacheName hashmap */
  protected static Map hashMap;


  /** Constructor */
  public CacheNameInsertingTracer( IAgent theAgent, 
                                   AttributeListing theAttributes, 
                                   ProbeIdentification theIdentification, 
                                   Object theSampleTraceObject )
  {
    super( theAgent, theAttributes, theIdentification, theSampleTraceObject );
    // This is the map CacheNameTracer fills, keyed by the cache object itself. A name can only be
    // found after that tracer has recorded it for the same object.
    hashMap = CacheNameCacheHashMap.instance();
  }


  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
   */
  public void ITracer_startTrace( int tracerIndex, InvocationData data )
  {

  }


  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
   */
  public void ITracer_finishTrace( int tracerIndex, InvocationData data )
  {
    
    String component = this.formatParameterizedName(data);
    if (component != null) {
      // Without the placeholder, the template name is counted as it is. With it, nothing is
      // reported until a name is known for this object.
      if (component.indexOf(kCacheNamePlaceHolder, 0) >= 0) {
        String cacheName = getCacheName(data.getInvocationObject());
          if (cacheName == null) return;
          component = StringUtils.replace(component, kCacheNamePlaceHolder, cacheName);
      }
      
      // do metric
      DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
      // Example: "Caches|{CacheName}|Lookups" with the name "userCache" is counted as
      // "Caches|userCache|Lookups".
      ILongIntervalCounterDataAccumulator accumIntervalCnt = factory.safeGetLongIntervalCounterDataAccumulator(component);
      if  (!accumIntervalCnt.IDataAccumulator_isShutOff())
      {
        accumIntervalCnt.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }

    }
    
    
  }




  /**
   * Lookup the cache name based on the invocation object. Looks up the object in the
   * hashMap and returns value if found, null otherwise.
   *
   * @param invokerObject Object for which to find cacheName
   *
   * @return cacheName if found with the specified object, null otherwise
   */
  private String getCacheName( Object invokerObject )
  {
    // The invoking object is the key, matched by the map's equality rules. The cast relies on
    // CacheNameTracer storing only strings.
    String result = (String) hashMap.get(invokerObject);

    if ( result != null )
    {
      return result;
    }
    else
    {
      return null;
    }

  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.ITracer#ITracerFactory_getReentrancyLevel()
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kNone;
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
   */
  public final boolean ITracerFactory_isShutoff()
  {
    return false;
  }
  
}
