/*
 * Polls WebSphere PMI data for a list of module names and turns each statistic into a metric value
 * in the agent's data accumulators. Construction reads the objref filter setting, builds one
 * PMIv6Module per name and keeps only the modules that initialize. On each execute, every module
 * marks its known metric names as unseen and fetches its collection tree from PmiRegistry. It then
 * walks that tree recursively, building pipe-separated metric names, writing values and marking
 * names as gathered, and finally removes any metric not seen in that pass. The adaptor classes
 * turn running total and count pairs into per-interval averages.
 */
package com.dorratra.powerpack.websphere.agent.pmi;

import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSDoubleStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.ibm.ws.pmi.server.DataDescriptor;
import com.ibm.ws.pmi.server.PmiRegistry;
import com.ibm.ws.pmi.stat.AverageStatisticImpl;
import com.ibm.ws.pmi.stat.CountStatisticImpl;
import com.ibm.ws.pmi.stat.DoubleStatisticImpl;
import com.ibm.ws.pmi.stat.RangeStatisticImpl;
import com.ibm.ws.pmi.stat.StatsImpl;
import com.ibm.ws.pmi.wire.WpdCollection;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs on a timestamped heartbeat, and each run polls every module built during construction.
 */
public final class PPPMIDataPoller implements ITimestampedRunnable {
   private IAgent fAgent;
   /**
    * Set from the property key held in kFilterObjrefKey; when true, an ObjrefFilter is installed
    * on every module.
    */
   private boolean fIgnoreApparentObjrefs;
   private static final String kFilterObjrefKey = "introscope.agent.pmi.filter.objref";
   /**
    * Holds only the modules whose construction succeeded, so a bad module name does not stop the
    * others from being polled.
    */
   private PPPMIDataPoller.PMIModule[] fModules;
   private static final char kSeparatorReplacementChar = '_';
   private static final String kEmptySegmentReplacementString = "_unknown_";

   private PPPMIDataPoller() {
   }

   /**
    * Chains to the private constructor and then initialize, so fAgent is set before getAgent is
    * used during module setup.
    */
   public PPPMIDataPoller(IAgent agent, String[] modules) {
      this();
      this.initialize(agent, modules);
   }

   /**
    * Builds the module list; a failure for one name is reported and that name is skipped, so
    * fModules may be shorter than modules or even empty.
    */
   private void initialize(IAgent agent, String[] modules) {
      Assertion.wilyAssert(false);
      this.fAgent = agent;
      this.fIgnoreApparentObjrefs = this.fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.pmi.filter.objref");
      PPPMIDataPoller.PMIFilter[] filters = null;
      // Filters stay null when the property is false, and each module then skips filtering
      // entirely.
      if (this.fIgnoreApparentObjrefs) {
         filters = new PPPMIDataPoller.PMIFilter[]{new PPPMIDataPoller.ObjrefFilter()};
      }

      ArrayList goodModules = new ArrayList();

      for(int i = 0; i < modules.length; ++i) {
         try {
            // Every module shares the same filters array, so a single ObjrefFilter instance serves
            // all of them.
            PPPMIDataPoller.PMIModule curModule = new PPPMIDataPoller.PMIv6Module(agent, modules[i], filters);
            if (this.getAgent().IAgent_getModuleFeedback().isVerboseEnabled()) {
               this.getAgent().IAgent_getModuleFeedback().verbose("Adding Module " + modules[i] + " with PmiModuleConfig: " + curModule.getPmiModuleConfig());
            }

            goodModules.add(curModule);
         } catch (Throwable t) {
            agent.IAgent_safeReportError("Could not initialize PMI module " + modules[i], t);
         }
      }

      // The typed array is built once here; execute iterates it without further locking or
      // copying.
      this.fModules = (PPPMIDataPoller.PMIModule[])goodModules.toArray(new PPPMIDataPoller.PMIModule[0]);
   }

   /**
    * Builds a poller the same way as the public constructor, going through the private no-arg
    * constructor and initialize.
    */
   public static PPPMIDataPoller debug_getForcedV5Poller(IAgent agent, String[] modules) {
      PPPMIDataPoller result = new PPPMIDataPoller();
      result.initialize(agent, modules);
      return result;
   }

   protected final IAgent getAgent() {
      return this.fAgent;
   }

   /**
    * The timestamp argument is not read; each module takes its own time from
    * System.currentTimeMillis in the adaptors.
    */
   public void ITimestampedRunnable_execute(long nowInMillis) {
      for(int m = 0; m < this.fModules.length; ++m) {
         PPPMIDataPoller.PMIModule curModule = this.fModules[m];

         try {
            curModule.pollPMIForUpdates();
         } catch (Exception e) {
            this.getAgent().IAgent_safeReportError("Could not gather data from PMI module " + curModule.getName(), e);
         }
      }

   }

   // Replaces metric path separators so a PMI name can be used as a single metric name segment.
   static String strip(String possibleMetricNameSegment) {
      // For example "node|srv:pool" becomes "node_srv_pool", while null or "" becomes "_unknown_",
      // so a segment is never empty.
      if (possibleMetricNameSegment != null && possibleMetricNameSegment.length() != 0) {
         String result = possibleMetricNameSegment;
         result = result.replace('|', '_');
         result = result.replace(':', '_');
         // After the replace above no ':' is left, so this loop exits on its first indexOf check.
         int lastPos = 0;

         while(lastPos >= 0) {
            lastPos = result.indexOf(":");
            if (lastPos == -1) {
               break;
            }

            result = result.replaceFirst(":", "_");
         }

         return result;
      } else {
         return "_unknown_";
      }
   }

   /**
    * Holds the per-module polling state: the PMI config, the descriptor used to fetch data, the
    * adaptor cache and the table of metric names seen.
    */
   static class PMIModule {
      private final IAgent fAgent;
      private final String fModuleName;
      /**
       * May be null, meaning no collection is filtered out.
       */
      private PPPMIDataPoller.PMIFilter[] fFilteredMetrics;
      private final PmiModuleConfig fModuleConfig;
      private final DataDescriptor fDataDescriptor;
      /**
       * Keyed by Introscope metric name, it holds both TimeStatisticAdaptor and WpdStatAdaptor
       * objects, each keeping the previous total and count between polls.
       */
      private final Hashtable fWpdStatAdaptors;
      /**
       * Maps each metric name written by this module to Boolean.TRUE if it was gathered in the
       * current poll and Boolean.FALSE otherwise.
       */
      private final Hashtable fMetricNames;

      /**
       * Fails fast with NullPointerException when the registry has no config, so a module object
       * always has a non-null fModuleConfig.
       */
      private PMIModule(IAgent agent, String name, PPPMIDataPoller.PMIFilter[] filters) {
         Assertion.wilyAssert(false);
         this.fAgent = agent;
         this.fFilteredMetrics = filters;
         this.fModuleName = name;
         this.fModuleConfig = PmiRegistry.getConfig(name);
         if (this.fModuleConfig == null) {
            throw new NullPointerException("No such module? " + name);
         } else {
            // The descriptor names only this module, so each poll fetches just this module's
            // subtree.
            this.fDataDescriptor = new DataDescriptor(new String[]{name});
            this.fWpdStatAdaptors = new Hashtable();
            this.fMetricNames = new Hashtable();
         }
      }

      public String getName() {
         return this.fModuleName;
      }

      protected final IAgent getAgent() {
         return this.fAgent;
      }

      protected PmiModuleConfig getPmiModuleConfig() {
         return this.fModuleConfig;
      }

      /**
       * Replacing the value of an existing key is not a structural change, so the key enumeration
       * stays valid during the loop.
       */
      private void clearMetrics() {
         Enumeration e = this.fMetricNames.keys();

         while(e.hasMoreElements()) {
            this.fMetricNames.put(e.nextElement(), Boolean.FALSE);
         }

      }

      // Removes every metric that was not gathered during the last poll.
      private void checkForDeadMetrics() {
         Vector deadMetrics = new Vector();
         Enumeration e = this.fMetricNames.keys();

         while(e.hasMoreElements()) {
            Object key = e.nextElement();
            Object val = this.fMetricNames.get(key);
            // Compares by identity to Boolean.FALSE, which works because clearMetrics and
            // noteMetricGathered only store the Boolean constants.
            if (val != null && val != Boolean.FALSE) {
               continue;
            }

            deadMetrics.addElement(key);
         }

         // Names are collected first and destroyed afterwards so that fMetricNames is not changed
         // while its keys are being enumerated.
         for(int i = 0; i < deadMetrics.size(); ++i) {
            this.destroyMetric((String)deadMetrics.elementAt(i));
         }

      }

      /**
       * Drops the name from both local tables before the agent call, so a failed agent removal
       * still leaves this module no longer tracking it.
       */
      private void destroyMetric(String name) {
         this.fMetricNames.remove(name);
         this.fWpdStatAdaptors.remove(name);

         try {
            // A failure is reported instead of thrown, so checkForDeadMetrics goes on removing the
            // remaining dead names.
            this.getAgent().IAgent_getDataAccumulatorFactory().removeMetric(name);
         } catch (Exception e) {
            this.getAgent().IAgent_safeReportError("Could not remove PMI metric " + name, e);
         }

      }

      /**
       * Also adds names the first time they are seen, which is how fMetricNames learns about new
       * metrics.
       */
      protected void noteMetricGathered(String name) {
         this.fMetricNames.put(name, Boolean.TRUE);
      }

      /**
       * The three steps must run in this order: reset the gathered flags, walk the tree to set
       * flags for the current data, then delete whatever stayed FALSE.
       */
      public void pollPMIForUpdates() {
         this.clearMetrics();
         // The true argument is passed through to PmiRegistry as given; a null result is allowed,
         // since recursivelyPollCollection returns at once on null.
         WpdCollection root = PmiRegistry.get(this.fDataDescriptor, true);
         if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
            this.getAgent().IAgent_getModuleFeedback().debug("Got " + this.fDataDescriptor + " PmiRegistry: " + root);
         }

         // Every metric name of this module starts with "WebSpherePMI", for example
         // "WebSpherePMI|beanModule:x".
         this.recursivelyPollCollection(root, "WebSpherePMI");
         this.checkForDeadMetrics();
      }

      /**
       * Walks one collection: it applies the filters, handles sub-collection statistics and data
       * members under the extended prefix, then recurses into each child.
       */
      private void recursivelyPollCollection(WpdCollection c, String prefix) {
         if (c == null) {
            return;
         }

         Assertion.wilyAssert(false);
         String stripped = PPPMIDataPoller.strip(c.getName());
         boolean isFiltered = false;
         if (this.fFilteredMetrics != null) {
            // A collection is kept only if every filter passes its stripped name; one rejection
            // skips its members and its whole subtree.
            for(int i = 0; i < this.fFilteredMetrics.length && !isFiltered; ++i) {
               if (!this.fFilteredMetrics[i].passes(stripped)) {
                  isFiltered = true;
               }
            }
         }

         if (!isFiltered) {
            // For prefix "WebSpherePMI" and a collection named "a|b" this gives
            // "WebSpherePMI|a_b".
            String newPrefix = prefix + '|' + stripped;
            // Sub-collection statistics are read only when no data member of this collection has a
            // PmiDataInfo in the module config.
            if (this.checkPMIDataforNull(c)) {
               this.processSubCollections(c.subCollections(), newPrefix);
            }

            ArrayList members = c.dataMembers();
            if (members != null) {
               for(int m = 0; m < members.size(); ++m) {
                  try {
                     Object curDataObject = members.get(m);
                     this.handleSingleV6DataElement(newPrefix, curDataObject);
                  } catch (Throwable t) {
                     this.getAgent().IAgent_safeReportError("Couldn't poll data element in " + newPrefix, t);
                  }
               }
            }

            // Children are walked recursively even after processSubCollections has read them, so
            // each child's own data members are handled as well.
            ArrayList kids = c.subCollections();
            if (kids != null) {
               for(int k = 0; k < kids.size(); ++k) {
                  this.recursivelyPollCollection((WpdCollection)kids.get(k), newPrefix);
               }
            }
         }
      }

      // Returns false as soon as a data member is described by the module config.
      private boolean checkPMIDataforNull(WpdCollection c) {
         // Returns true when the config is null, when there are no members, or when no WSStatistic
         // member's id resolves to a PmiDataInfo.
         boolean notNull = true;
         ArrayList members = c.dataMembers();
         PmiModuleConfig cfg = this.getPmiModuleConfig();
         if (cfg == null) {
            return true;
         } else if (members != null) {
            for(int m = 0; m < members.size(); ++m) {
               Object curDataObject = members.get(m);
               if (curDataObject instanceof WSStatistic) {
                  WSStatistic curData = (WSStatistic)curDataObject;
                  if (curData != null) {
                     int id = curData.getId();
                     if (cfg != null) {
                        PmiDataInfo inf = cfg.getDataInfo(id);
                        if (inf != null) {
                           return false;
                        }
                     }
                  }
               }
            }

            return notNull;
         } else {
            return notNull;
         }
      }

      /**
       * Reads only StatsImpl entries; each statistic becomes prefix + "|" + strip(group) + ":" +
       * trimmed name, for example "P|grp:Count" for group "grp" and name " Count ".
       */
      private void processSubCollections(ArrayList alSubCollections, String stMetricPrefix) {
         ILongFluctuatingCounterDataAccumulator ilfcdaReferenceDataAccumulator = null;
         if (alSubCollections != null) {
            // Entries that are not StatsImpl are skipped without a report.
            for(int iSubCollectionIterator = 0; iSubCollectionIterator < alSubCollections.size(); ++iSubCollectionIterator) {
               Object obj = alSubCollections.get(iSubCollectionIterator);
               if (obj instanceof StatsImpl) {
                  StatsImpl siStatistics = (StatsImpl)obj;
                  String stStatisticsGroupName = siStatistics.getName();
                  WSStatistic[] wssStatistics = siStatistics.getStatistics();

                  for(int iStatisticsIterator = 0; iStatisticsIterator < wssStatistics.length; ++iStatisticsIterator) {
                     if (wssStatistics[iStatisticsIterator] instanceof WSRangeStatistic) {
                        WSRangeStatistic wsRangeStatistic = (WSRangeStatistic)wssStatistics[iStatisticsIterator];
                        // Statistics whose name is null are skipped, and unlike
                        // handleSingleV6DataElement no metric shut-off check is made before
                        // setting the value.
                        if (wsRangeStatistic.getName() != null) {
                           ilfcdaReferenceDataAccumulator = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsRangeStatistic.getName().trim());
                           ilfcdaReferenceDataAccumulator.ILongCounterDataAccumulator_setValue(wsRangeStatistic.getCurrent());
                           this.noteMetricGathered(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsRangeStatistic.getName().trim());
                        }
                     } else if (wssStatistics[iStatisticsIterator] instanceof WSCountStatistic) {
                        WSCountStatistic wsCountStatistic = (WSCountStatistic)wssStatistics[iStatisticsIterator];
                        if (wsCountStatistic.getName() != null) {
                           ilfcdaReferenceDataAccumulator = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsCountStatistic.getName().trim());
                           ilfcdaReferenceDataAccumulator.ILongCounterDataAccumulator_setValue(wsCountStatistic.getCount());
                           this.noteMetricGathered(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsCountStatistic.getName().trim());
                        }
                     } else if (wssStatistics[iStatisticsIterator] instanceof WSTimeStatistic) {
                        WSTimeStatistic wsTimeStatistic = (WSTimeStatistic)wssStatistics[iStatisticsIterator];
                        if (wsTimeStatistic.getName() != null) {
                           ilfcdaReferenceDataAccumulator = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsTimeStatistic.getName().trim());
                           // The mean is cast to long, which truncates: a mean of 12.9 is stored
                           // as 12.
                           ilfcdaReferenceDataAccumulator.ILongCounterDataAccumulator_setValue((long)wsTimeStatistic.getMean());
                           this.noteMetricGathered(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsTimeStatistic.getName().trim());
                        }
                     } else if (wssStatistics[iStatisticsIterator] instanceof WSAverageStatistic) {
                        WSAverageStatistic wsAverageStatistic = (WSAverageStatistic)wssStatistics[iStatisticsIterator];
                        if (wsAverageStatistic.getName() != null) {
                           ilfcdaReferenceDataAccumulator = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsAverageStatistic.getName().trim());

                           // Only the average case guards the set and the note; an exception here
                           // prints a stack trace and leaves that name unmarked, so it is removed
                           // after the poll.
                           try {
                              ilfcdaReferenceDataAccumulator.ILongCounterDataAccumulator_setValue((long)wsAverageStatistic.getMean());
                              this.noteMetricGathered(stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName) + ":" + wsAverageStatistic.getName().trim());
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                     }
                  }

                  // Nested statistics groups extend the prefix with the stripped group name,
                  // giving names such as "P|outer|inner:stat".
                  if (siStatistics.subCollections() != null) {
                     this.processSubCollections(siStatistics.subCollections(), stMetricPrefix + "|" + PPPMIDataPoller.strip(stStatisticsGroupName));
                  }
               }
            }

         } else {
            this.getAgent().IAgent_getModuleFeedback().debug("No SIBus SubCollections to process.");
         }
      }

      /**
       * The base behavior reports every element as not understood; PMIv6Module overrides it with
       * real handling.
       */
      protected void handleSingleV6DataElement(String prefix, Object o) {
         this.getAgent().IAgent_safeReportError("PMIv6Element: Couldn't understand PMI value in " + prefix, null);
      }

      /**
       * Returns the cached adaptor for the name or creates and caches one; a name already cached
       * as a WpdStatAdaptor would fail the cast with ClassCastException.
       */
      protected PPPMIDataPoller.TimeStatisticAdaptor lookupOrCreateTimeStatisticAdaptor(String introscopeMetricName) throws AgentNotAvailableException {
         PPPMIDataPoller.TimeStatisticAdaptor result = (PPPMIDataPoller.TimeStatisticAdaptor)this.fWpdStatAdaptors.get(introscopeMetricName);
         if (result == null) {
            result = new PPPMIDataPoller.TimeStatisticAdaptor(this.getAgent(), introscopeMetricName);
            this.fWpdStatAdaptors.put(introscopeMetricName, result);
         }

         return result;
      }

      /**
       * Same lookup as above for WpdStatAdaptor; both adaptor types share fWpdStatAdaptors, so one
       * metric name must map to only one type.
       */
      private PPPMIDataPoller.WpdStatAdaptor lookupOrCreateWpdStatAdaptor(String introscopeMetricName) {
         PPPMIDataPoller.WpdStatAdaptor result = (PPPMIDataPoller.WpdStatAdaptor)this.fWpdStatAdaptors.get(introscopeMetricName);
         if (result == null) {
            result = new PPPMIDataPoller.WpdStatAdaptor(this.getAgent(), introscopeMetricName);
            this.fWpdStatAdaptors.put(introscopeMetricName, result);
         }

         return result;
      }
   }

   /**
    * The module type built by initialize for every name; it adds handling of individual data
    * members by statistic type.
    */
   static final class PMIv6Module extends PPPMIDataPoller.PMIModule {
      public PMIv6Module(IAgent agent, String name, PPPMIDataPoller.PMIFilter[] filters) {
         super(agent, name, filters);
         Assertion.wilyAssert(false);
      }

      /**
       * Writes one data member as a metric named prefix + ':' + stripped statistic name, with the
       * value chosen by the statistic's type.
       */
      @Override
      protected void handleSingleV6DataElement(String prefix, Object o) {
         if (o == null) {
            this.getAgent().IAgent_safeReportError("Couldn't understand PMIv6 value in " + prefix + " PMI Data Object is NULL", null);
            return;
         }

         // Stays null if no name is found, which is why the final error report can show "null" as
         // the metric name.
         String introscopeMetricName = null;

         try {
            if (o instanceof WSStatistic) {
               WSStatistic curData = (WSStatistic)o;
               String dataInfoName = null;

               // The statistic name is looked up from three sources in turn.
               try {
                  dataInfoName = curData.getName();
               } catch (Exception e) {
                  if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                     this.getAgent().IAgent_getModuleFeedback().debug("Exception occured while getting statistic name from an instance of WSStatistic. Error message is :" + e.getMessage());
                  }
               }

               // The second source is tried only when getName returned null or threw.
               if (dataInfoName == null) {
                  try {
                     dataInfoName = curData.getDataInfo().getName();
                  } catch (Exception e) {
                     if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                        this.getAgent().IAgent_getModuleFeedback().debug("Exception occured while getting Statistic Name from PmiDataInfo. Error message is :" + e.getMessage());
                     }
                  }
               }

               // The last source looks the id up in this module's config; a null PmiDataInfo
               // throws here and is caught, leaving the name null.
               if (dataInfoName == null) {
                  try {
                     int id = curData.getId();
                     PmiDataInfo inf = this.getPmiModuleConfig().getDataInfo(id);
                     dataInfoName = inf.getName();
                  } catch (Exception e) {
                     if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                        this.getAgent().IAgent_getModuleFeedback().debug("Exception occured while getting Statistic Name from PmiModuleConfig. Error message is :" + e.getMessage());
                     }
                  }
               }

               // For prefix "WebSpherePMI|mod" and a statistic named "Pool:Size" this gives
               // "WebSpherePMI|mod:Pool_Size".
               if (dataInfoName != null) {
                  introscopeMetricName = PPPMIDataPoller.strip(dataInfoName);
                  introscopeMetricName = prefix + ':' + introscopeMetricName;
               }

               // The name is marked as gathered before the type dispatch, so even a type that no
               // branch handles keeps its metric from being removed as dead.
               if (introscopeMetricName != null) {
                  this.noteMetricGathered(introscopeMetricName);
                  // Interface types are checked before the implementation classes, and the first
                  // matching branch wins; each branch skips the write when the agent has shut the
                  // metric off.
                  if (o instanceof WSRangeStatistic) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        WSRangeStatistic cast = (WSRangeStatistic)o;
                        acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
                     }
                  } else if (o instanceof WSCountStatistic) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        WSCountStatistic cast = (WSCountStatistic)o;
                        acc.ILongCounterDataAccumulator_setValue(cast.getCount());
                     }
                  } else if (o instanceof WSAverageStatistic) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        WSAverageStatistic cast = (WSAverageStatistic)o;
                        // Average and double values are truncated to long, so 3.7 is stored as 3.
                        acc.ILongCounterDataAccumulator_setValue((long)cast.getMean());
                     }
                  } else if (o instanceof WSDoubleStatistic) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        WSDoubleStatistic cast = (WSDoubleStatistic)o;
                        acc.ILongCounterDataAccumulator_setValue((long)cast.getDouble());
                     }
                  } else if (o instanceof RangeStatisticImpl) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        RangeStatisticImpl cast = (RangeStatisticImpl)o;
                        acc.ILongCounterDataAccumulator_setValue(cast.getCurrent());
                     }
                  } else if (o instanceof CountStatisticImpl) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        CountStatisticImpl cast = (CountStatisticImpl)o;
                        acc.ILongCounterDataAccumulator_setValue(cast.getCount());
                     }
                  } else if (o instanceof AverageStatisticImpl) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        AverageStatisticImpl cast = (AverageStatisticImpl)o;
                        acc.ILongCounterDataAccumulator_setValue((long)cast.getMean());
                     }
                  } else if (o instanceof DoubleStatisticImpl) {
                     ILongFluctuatingCounterDataAccumulator acc = this.getAgent().IAgent_getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(introscopeMetricName);
                     if (!this.getAgent().IAgent_isMetricShutOff(acc.IDataAccumulator_getMetric())) {
                        DoubleStatisticImpl cast = (DoubleStatisticImpl)o;
                        acc.ILongCounterDataAccumulator_setValue((long)cast.getDouble());
                     }
                  } else if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                     Class c = o.getClass();
                     StringBuffer st = new StringBuffer(128);
                     st.append("Class Hierarchy is : ");
                     int depth = 0;

                     // The depth check runs after appending, so at most 11 classes are listed: the
                     // object's own class plus 10 superclasses.
                     while(c != null) {
                        st.append(c.getCanonicalName() + "\n");
                        c = c.getSuperclass();
                        if (depth >= 10) {
                           break;
                        }

                        ++depth;
                     }

                     this.getAgent().IAgent_getModuleFeedback().debug("Not able to handle the statistic of instance : " + o.getClass().getCanonicalName() + " and  :" + st.toString());
                     return;
                  }
               } else {
                  this.getAgent().IAgent_getModuleFeedback().debug("Ignoring the statistic as its name cannot be determined");
               }
            }
         } catch (Throwable t) {
            this.getAgent().IAgent_safeReportError("PMIv6: Could not poll " + introscopeMetricName, t);
         }
      }
   }

   /**
    * Turns a running total and count into the average over the interval since the previous call
    * and feeds it to a long-average gatherer.
    */
   static final class TimeStatisticAdaptor {
      private final IAgent fAgent;
      /**
       * Both start at zero, so the first call averages over everything PMI has counted so far.
       */
      private long fLastTotal = 0L;
      private long fLastCount = 0L;
      private final IGatherer fGatherer;
      private final AgentMetric fAttribute;

      public TimeStatisticAdaptor(IAgent agent, String introscopeMetricName) {
         this.fAgent = agent;
         ILongAverageDataAccumulator acc = this.fAgent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(introscopeMetricName);
         this.fAttribute = acc.IDataAccumulator_getMetric();
         this.fGatherer = acc.IDataAccumulator_getGatherer();
      }

      /**
       * For example, with last total 500 and count 5 and now 800 and 8, the differences are 300
       * and 3, giving 100.
       */
      public void setCurrentValue(long currentTotal, long currentCount) throws IncompatibleTypesException {
         long totalDifference = currentTotal - this.fLastTotal;
         long countDifference = currentCount - this.fLastCount;
         // A decrease means the PMI counters were reset.
         if (totalDifference < 0L | countDifference < 0L) {
            this.fGatherer.IGatherer_reinitialize();
            totalDifference = currentTotal;
            countDifference = currentCount;
         }

         if (!this.fAgent.IAgent_isMetricShutOff(this.fAttribute)) {
            // Integer division truncates, and zero new samples give 0 instead of dividing by zero.
            long value = countDifference == 0L ? 0L : totalDifference / countDifference;
            long now = System.currentTimeMillis();
            LongTimeslicedValue l = new LongTimeslicedValue(1026, now, now, BlameStackSnapshot.kEmptyBlameStackSnapshot, countDifference, false, value, value, value);
            this.fGatherer.IGatherer_acceptAggregateTimeslicedValue(l);
         }

         // The last values are updated even when the metric is shut off, so the next interval
         // starts from this poll rather than an older one.
         this.fLastTotal = currentTotal;
         this.fLastCount = currentCount;
      }
   }

   /**
    * Same interval-averaging as TimeStatisticAdaptor, but with a double total and an int count,
    * and with a microsecond to millisecond conversion.
    */
   static final class WpdStatAdaptor {
      private static final long kMicrosecondsPerMillisecond = 1000L;
      private static final String kSpecialCaseWpdStatThatIsNotAResponseTime = "beanModule.avgDrainSize";
      private double fLastTotal = 0.0D;
      private int fLastCount = 0;
      private final IGatherer fGatherer;
      private final AgentMetric fAttribute;
      /**
       * True for every metric name except those containing "beanModule.avgDrainSize", whose
       * average is passed through unscaled.
       */
      private final boolean fIsInMicroseconds;
      private final IAgent fAgent;

      public WpdStatAdaptor(IAgent agent, String introscopeMetricName) {
         this.fAgent = agent;
         ILongAverageDataAccumulator acc = agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(introscopeMetricName);
         this.fAttribute = acc.IDataAccumulator_getMetric();
         this.fGatherer = acc.IDataAccumulator_getGatherer();
         this.fIsInMicroseconds = introscopeMetricName.indexOf("beanModule.avgDrainSize") == -1;
      }

      /**
       * For example, a total rise of 5,000,000.0 over 10 samples gives 500,000, and dividing by
       * 1000 stores 500.
       */
      public void setCurrentValue(double currentTotal, int currentCount) throws IncompatibleTypesException {
         double totalDifference = currentTotal - this.fLastTotal;
         int countDifference = currentCount - this.fLastCount;
         // A decrease means the PMI counters were reset.
         if (totalDifference < 0.0D | countDifference < 0) {
            this.fGatherer.IGatherer_reinitialize();
            totalDifference = currentTotal;
            countDifference = currentCount;
         }

         if (!this.fAgent.IAgent_isMetricShutOff(this.fAttribute)) {
            // The double quotient is truncated to long before scaling, and zero new samples give
            // 0.
            long value = countDifference == 0 ? 0L : (long)(totalDifference / countDifference);
            if (this.fIsInMicroseconds) {
               value /= 1000L;
            }

            long now = System.currentTimeMillis();
            LongTimeslicedValue l = new LongTimeslicedValue(1026, now, now, BlameStackSnapshot.kEmptyBlameStackSnapshot, countDifference, false, value, value, value);
            this.fGatherer.IGatherer_acceptAggregateTimeslicedValue(l);
         }

         this.fLastTotal = currentTotal;
         this.fLastCount = currentCount;
      }
   }

   // Rejects names that end in '@' followed only by digits, which look like object references.
   private static class ObjrefFilter implements PPPMIDataPoller.PMIFilter {
      public boolean passes(String source) {
         boolean result = true;
         if (source != null) {
            // atChar > 0 means an '@' at index 0 is ignored and the name passes.
            int atChar = source.lastIndexOf(64);
            if (atChar > 0) {
               int len = source.length();
               boolean allNumbers = true;

               // A name ending in a bare '@', such as "Pool@", has nothing to check, so allNumbers
               // stays true and it is rejected.
               for(int i = atChar + 1; i < len && allNumbers; ++i) {
                  if (!Character.isDigit(source.charAt(i))) {
                     allNumbers = false;
                  }
               }

               // "Pool@1234" is rejected, while "Pool@12a" passes because 'a' is not a digit.
               if (allNumbers) {
                  result = false;
               }
            }
         } else {
            // Null names are rejected, which makes recursivelyPollCollection skip them.
            result = false;
         }

         return result;
      }
   }

   /**
    * passes returns true to keep a collection name and false to skip that collection with its
    * members and children.
    */
   private interface PMIFilter {
      boolean passes(String source);
   }
}
