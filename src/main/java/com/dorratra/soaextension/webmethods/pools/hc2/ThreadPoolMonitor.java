/*
 * Samples webMethods TMThreadPool objects through reflection and publishes each pool's used,
 * maximum and minimum thread counts as agent metrics. noticeThreadPool receives candidate pool
 * objects, creates the single monitor the first time it sees a TMThreadPool, using that class's
 * loader, and stores the pool in the shared static container. The constructor resolves four
 * ObjectPool accessors and registers the monitor with the agent's common heartbeat, whose calls to
 * ITimestampedRunnable_execute queue a task that runs getThreadPoolMetrics. That method walks
 * every stored pool, builds a metric name from the pool name and its position, and feeds each
 * reflected value into a CAS repository held in the global gatherer.
 */
package com.dorratra.soaextension.webmethods.pools.hc2;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.task.ASimpleExecutableItem;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadPoolMonitor implements
		ITimestampedRunnable {

  /**
   * The TMThreadPool instances being monitored.
   */
  private final static PoolContainer tsArray = new PoolContainer();
  
	/**
	 * Entry point for pool objects; only objects whose runtime class name is exactly TMThreadPool
	 * are accepted, so subclasses and null are ignored.
	 */
	static void noticeThreadPool(Object tmThreadPool)
	{
		if (tmThreadPool != null) {
			String className = tmThreadPool.getClass().getName();
			if (className != null && "com.wm.app.b2b.server.TMThreadPool".equals(className)) {
				// The lock keeps the monitor from being built twice; it is built with the first
				// pool's class loader, and later pools reuse the accessors resolved through that
				// loader.
				synchronized (instanceLock) {
					if (instance == null) {
						instance = new ThreadPoolMonitor(tmThreadPool.getClass().getClassLoader());
				  	}
				}
				// The add runs outside the lock and on every accepted notice, including the one
				// that created the monitor, so the first pool is sampled too.
				tsArray.add(tmThreadPool);

			}
		}		
	}
	
	
	/**
	   * The single instance of this monitor.
	   */
	  private static ThreadPoolMonitor instance = null;
	  /**
	   * Object intended to protect construction of the instance of this class.
	   */
	  private final static char[] instanceLock = new char[0];

	  /**
	   * Pointer to agent.
	   */
	  private IAgent agent = null;
	  
	  /**
	   * Shared zero-length arrays for looking up and calling the no-argument accessors.
	   */
	  private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	  private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	  /**
	   * Metric names are prefix + pool name + " #" + position + suffix, e.g. the second stored
	   * pool gives prefix, its name, " #2" and ":Max Size".
	   */
	  private static final String BEGIN_METRIC_NAME = "WebMethods|Thread Pools|";
	  private static final String USED_THREADS_METRIC_NAME = ":Used Threads";
	  private static final String MAX_SIZE_THREAD_POOL_METRIC_NAME = ":Max Size";
	  private static final String MIN_SIZE_THREAD_POOL_METRIC_NAME = ":Min Size";
	  
	  /**
	   * Each accessor stays null if the constructor fails before resolving it, and the metric
	   * helpers skip a null accessor.
	   */
	  private Method objectPool_used = null;
	  private Method objectPool_getMaxSize = null;
	  private Method objectPool_getMinSize = null;
	  private Method objectPool_getPoolName = null;
	  
	  /**
	   * Each field is overwritten on every call of its helper, so after a sampling pass it refers
	   * to the repository of the last pool processed.
	   */
	  private final AtomicReference<IRepository> fUsedRep = new AtomicReference<IRepository>();
	  private final AtomicReference<IRepository> fMaxRep = new AtomicReference<IRepository>();
	  private final AtomicReference<IRepository> fMinRep = new AtomicReference<IRepository>();
	  
	  
	  /**
	   * Constructor. Looks up the ObjectPool accessors and registers this monitor with the heartbeat.
	   * 
	   * @param tmThreadPoolClassLoader class loader of the TMThreadPool class
	   */
	  private ThreadPoolMonitor(ClassLoader tmThreadPoolClassLoader) {
	    // Any failure here is logged and ends construction: accessors not yet resolved stay null
	    // and the heartbeat registration is skipped, so the heartbeat never drives this monitor.
	    try {
	      agent = AgentShim.getAgent();

	      // Classes are resolved through the TMThreadPool's loader rather than this class's own; a
	      // failed lookup stops the remaining lookups.
	      objectPool_used = getMethod("com.wm.util.pool.ObjectPool", "used", tmThreadPoolClassLoader);
	      objectPool_getMaxSize = getMethod("com.wm.util.pool.ObjectPool", "getMaxSize", tmThreadPoolClassLoader);
	      objectPool_getMinSize = getMethod("com.wm.util.pool.ObjectPool", "getMinSize", tmThreadPoolClassLoader);
	      objectPool_getPoolName = getMethod("com.wm.util.pool.ObjectPool", "getPoolName", tmThreadPoolClassLoader);

	      // Registration comes after the lookups, so the heartbeat only runs a monitor whose
	      // accessors were all resolved.
	      agent.IAgent_getCommonHeartbeat()
	      .addBehavior(this, "WebMethods Thread Pool Monitor", true, 7500L, true);

	      WMUtils.getLogger().info("WebMethods thread pool monitor started");
	    } 
	    catch (Throwable t) {
	    	WMUtils.getLogger().error("Failed to start the WebMethods thread pool monitor", t);
	    }
	  }
	  
	  private Method getMethod(String className, String methodName, ClassLoader cl) throws ClassNotFoundException, NoSuchMethodException {
		  Method method = null;
		  // Passing false loads ObjectPool without running its static initializers;
		  // getDeclaredMethod finds only methods declared on ObjectPool itself, not inherited
		  // ones.
		  Class clazz = Class.forName(className, false, cl);
		  method = clazz.getDeclaredMethod(methodName, EMPTY_CLASS_ARRAY);
		  return method;
	  }
	  
	  /**
	   * The position i + 1 keeps pools with the same name apart, e.g. two pools with one name at
	   * indexes 0 and 1 yield #1 and #2; null slots are skipped but still take up a position.
	   */
	  private void getThreadPoolMetrics() {
		  Object[] array = tsArray.get();
		  for(int i=0; i < array.length; i++) {
			  Object	threadPool = array[i];
			  if(threadPool != null) {
				  String poolName = getThreadPoolName(threadPool);
				  // A pool whose name can't be determined gets no metrics at all.
				  if (poolName != null) {
					  // The metric name always matches the accessor passed, whatever the helper is
					  // called, so max size goes through the used helper and the used count
					  // through the max helper.
					  getThreadPoolUsedMetric(threadPool, objectPool_getMaxSize, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + MAX_SIZE_THREAD_POOL_METRIC_NAME);
					  getThreadPoolMaxMetric(threadPool, objectPool_used, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + USED_THREADS_METRIC_NAME);
					  getThreadPoolMinMetric(threadPool, objectPool_getMinSize, BEGIN_METRIC_NAME + poolName + " #" + (i+1) + MIN_SIZE_THREAD_POOL_METRIC_NAME);
				  }
			  }
		  }
	  }
	  
	  /**
	   * Returns null when the accessor is missing, when the call throws or when the formatted name
	   * is empty; a null or non-String result becomes "UnknownPool" instead.
	   */
	  private String getThreadPoolName(Object threadPool) {
		  String poolName = null;
		  if(objectPool_getPoolName != null) {
			  try {
				final Object poolNameObject = objectPool_getPoolName.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				if ((poolNameObject != null) && (poolNameObject instanceof String)) {
				  poolName = (String) poolNameObject;
				  poolName = poolName.trim();
				  poolName = WMUtils.formatToBeResourceSafe(poolName);
				}
				else {
				  poolName = "UnknownPool";
				  WMUtils.getLogger().debug("In getThreadPoolName, assigned a default value to poolName: " + poolName);
				}			  
			  }
			  catch(Throwable e) {
				  WMUtils.getLogger().warn("Failed to get the name of the thread pool", e);
			  }
  			  // Checked after trimming and formatting, so a name made only of spaces ends up null
  			  // and the pool is skipped.
  			  if ((poolName != null) && (poolName.length() < 1)) {
				  poolName = null;
				  WMUtils.getLogger().debug("In getThreadPoolName, poolName was empty, changing it to null");
			  }			  
		  }
		  else {
  			WMUtils.getLogger().debug("In getThreadPoolName: objectPool_getPoolName is null!");
		  }
		  return poolName;
	  }
	  
	  /**
	   * Sets a fluctuating counter directly instead of going through a CAS repository; a counter
	   * that is shut off is left unchanged.
	   */
	  private void getThreadPoolMetric(Object threadPool, Method method, String metricName) {
		  if(method != null) {		
			  try {
				  Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				  if ((numberObject != null) && (numberObject instanceof Integer)){
					  Integer numberInteger = (Integer)numberObject;
					  int numberInt = numberInteger.intValue();
					  final IIntegerFluctuatingCounterDataAccumulator counter = 
						  agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
					  if (!counter.IDataAccumulator_isShutOff()) {
						  counter.IIntegerCounterDataAccumulator_setValue(numberInt);                                                        
					  }

				  }
			  }
			  catch(Throwable e) {
				  WMUtils.getLogger().warn("ThreadPoolMonitor: Failed to get the value for metric " + metricName, e);
			  }
		  }
	  }
	  
	  /**
	   * Reads one Integer through the accessor, gets the metric, then makes sure a repository is
	   * registered for it in the global gatherer: a fresh SharedDataStructure3 is offered on each
	   * call, and if one was already present that one is used and the fresh one is dropped.
	   * Results that are not Integer are ignored.
	   */
	  private void getThreadPoolUsedMetric(Object threadPool, Method method, String metricName) {
		  if(method != null) {		
			  try {
				  Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
				  if ((numberObject != null) && (numberObject instanceof Integer)){
					  Integer numberInteger = (Integer)numberObject;
					  int numberInt = numberInteger.intValue();
					  
					  AgentMetric usedMetric = agent.IAgent_getDataAccumulatorFactory()
		                  .safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					  
		              // Create a new CAS repository given a count metric gatherer factory (multiplexer)
					  CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
					  IRepository newSize = new SharedDataStructure3(wrapper);

					  // If there was already one, use it instead; otherwise, use the one we created.
					  IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
							  usedMetric, newSize);
					  if (prevSize != null) {
						  fUsedRep.set(prevSize);
					  } else {
						  fUsedRep.set(newSize);
					  }

					  long startTime = 0;
					  long endTime = 0;
				      
				      // Register the newly-fetched value to the gatherer
					  fUsedRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);

				  }
			  }
			  catch(Throwable e) {
				  WMUtils.getLogger().warn("ThreadPoolMonitor: Failed to get the value for metric " + metricName, e);
			  }
		  }
	  }
	  	  
	  /**
	   * Same flow as getThreadPoolUsedMetric, but records into fMaxRep and logs at debug level
	   * when the accessor is null.
	   */
	  private void getThreadPoolMaxMetric(Object threadPool, Method method, String metricName) {
	      if (method != null) {
	          try {
	              Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	              if ((numberObject != null) && (numberObject instanceof Integer)) {
	            	  Integer numberInteger = (Integer)numberObject;
	                  int numberInt = numberInteger.intValue();
	                      
					  AgentMetric maxMetric = agent.IAgent_getDataAccumulatorFactory()
		                  .safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					  
		              // Create a new CAS repository given a count metric gatherer factory (multiplexer)
					  CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
					  IRepository newSize = new SharedDataStructure3(wrapper);

					  // If there was already one, use it instead; otherwise, use the one we created.
					  IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
							  maxMetric, newSize);
					  if (prevSize != null) {
						  fMaxRep.set(prevSize);
					  } else {
						  fMaxRep.set(newSize);
					  }

					  long startTime = 0;
					  long endTime = 0;
				      
				      // Register the newly-fetched value to the gatherer
					  fMaxRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);

	              }
	          } catch (Throwable t) {
	              WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, t);
	          }
	      } else {
	          WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
	      }
	  }

	  /**
	   * Same flow as getThreadPoolMaxMetric, recording into fMinRep.
	   */
	  private void getThreadPoolMinMetric(Object threadPool, Method method, String metricName) {
	      if (method != null) {
	          try {
	              Object numberObject = method.invoke(threadPool, EMPTY_OBJECT_ARRAY);
	              if ((numberObject != null) && (numberObject instanceof Integer)) {
	            	  Integer numberInteger = (Integer)numberObject;
	                  int numberInt = numberInteger.intValue();
	                      
					  AgentMetric minMetric = agent.IAgent_getDataAccumulatorFactory()
		                  .safeGetMetricOfType(metricName, 257, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
					  
		              // Create a new CAS repository given a count metric gatherer factory (multiplexer)
					  CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
					  IRepository newSize = new SharedDataStructure3(wrapper);

					  // If there was already one, use it instead; otherwise, use the one we created.
					  IRepository prevSize = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(
							  minMetric, newSize);
					  if (prevSize != null) {
						  fMinRep.set(prevSize);
					  } else {
						  fMinRep.set(newSize);
					  }

					  long startTime = 0;
					  long endTime = 0;
				      
				      // Register the newly-fetched value to the gatherer
					  fMinRep.get().update(BlamePointTracer.getNonCombiningUpdater(), numberInt, startTime, endTime);

	              }
	          } catch (Throwable t) {
	              WMUtils.getLogger().warn("WMJDBCConnectionPoolMonitor: Failed to get the value for metric " + metricName, t);
	          }
	      } else {
	          WMUtils.getLogger().debug("In getJDBCConnectionPoolMetric: the method object for metric " + metricName + " is null!");
	      }
	  }

	  /**
	   * The timestamp is not used; sampling goes onto the agent's shared asynchronous queue
	   * instead of running inside this heartbeat call, and nothing is queued when the agent was
	   * never obtained.
	   */
	  public void ITimestampedRunnable_execute(long timestamp) {

		  if (agent != null) {
			  agent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(
					  new ASimpleExecutableItem() {
						  public void IExecutableItem_execute() {
							  getThreadPoolMetrics();
						  }
					  });
		  }
	  }

}
