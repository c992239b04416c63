/*
 * Collects per-process CPU and memory figures and system-wide CPU, paging and capacity figures
 * from a snapshot call, and feeds them to agent metric accumulators. The constructor loads the
 * library and takes one snapshot into a byte buffer of fixed-width names and a long array of
 * counters. It seeds a JobInstance with start and stop values from that snapshot and obtains one
 * accumulator per metric under "Process Overview" or "System Overview". Each
 * ITimestampedRunnable_execute pass refills the same two arrays and copies system counters into
 * fields and job counters into the JobInstance, then records them.
 * IMetricRecordingAwareDataPoller_getMetrics hands the accumulators' current metrics to the agent;
 * both entry points return at once while the library is not loaded.
 */
package com.dorratra.powerpack.zos.agentext;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringConstantDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public final class S390JobPoller implements IMetricRecordingAwareDataPoller, ITimestampedRunnable {
   /**
    * The prefix and name constants spell out the metric names. The constructor writes the same
    * text as literals, joining prefix and name with a colon, so "Process Overview" and "Process
    * Job Name" give "Process Overview:Process Job Name".
    */
   private static final String kProcessInfoPrefix = "Process Overview";
   private static final String kProcessAscbName = "Process ASCB Id (Hex)";
   private static final String kProcessCumSrbName = "Process SRB CPU Time Cumulative (usecs)";
   private static final String kProcessCumTcbName = "Process TCB CPU Time Cumulative (usecs)";
   private static final String kProcessCumTotalTimeName = "Process Total CPU Time Cumulative (usecs)";
   private static final String kProcessCumzAAPName = "Process zAAP Time Cumulative (usecs)";
   private static final String kProcessCumzIIPName = "Process zIIP Time Cumulative (usecs)";
   private static final String kProcessDelSrbName = "Process SRB CPU Time Interval Delta (usecs)";
   private static final String kProcessDelTcbName = "Process TCB CPU Time Interval Delta (usecs)";
   private static final String kProcessDelTotalTimeName = "Process Total CPU Time Interval Delta (usecs)";
   private static final String kProcessDelzAAPName = "Process zAAP Time Interval Delta (usecs)";
   private static final String kProcessDelzIIPName = "Process zIIP Time Interval Delta (usecs)";
   private static final String kProcessJobName = "Process Job Name";
   private static final String kProcessMemoryAbove16MB = "Process User Memory Allocated above 16MB (kb) High water mark";
   private static final String kProcessMemoryBelow16MB = "Process User Memory Allocated below 16MB (kb) High water mark";
   private static final String kProcessOsMemoryAbove16MB = "Process OS Memory Allocated above 16MB (kb) High water mark";
   private static final String kProcessOsMemoryBelow16MB = "Process OS Memory Allocated below 16MB (kb) High water mark";
   private static final String kSystemInfoPrefix = "System Overview";
   private static final String kSystemCpuUsagePercentName = "System Average CPU Utilization (%)";
   private static final String kSystemLparName = "LPAR Name";
   private static final String kSystemNumActiveCpusName = "System Number of Active CPUs";
   private static final String kSystemNumOnlineZAAPsName = "System Number of Online zAAPs";
   private static final String kSystemNumOnlineZIIPsName = "System Number of Online zIIPs";
   private static final String kSystemOsName = "Operating System";
   private static final String kSystemOsRevName = "Operating System Version Level";
   private static final String kSystemServiceUnitsName = "System MSU Capacity";
   private static final String kSystemSrmMIPsName = "System Approximate MIPs Capacity";
   private static final String kSystemSysId = "Sys Id";
   private static final String kSystemSysplexName = "Sysplex Name";
   private static final String kSystemSystemName = "System Name";
   private static final String kSystemTotalPagingRateName = "System Paging Rate (pages/sec)";
   /**
    * The constructor decodes the name fields with this same charset name, written there as the
    * literal "Cp500".
    */
   public static final String EBCDIC_CODEPAGE = "Cp500";
   /**
    * Buffer of 65 bytes that each snapshot call fills; the constructor decodes fixed fields from
    * it between offsets 0 and 58.
    */
   private byte[] m_sysNames;
   /**
    * Array of 132 longs, the same as MAX_ARRAY_SIZE, overwritten by every snapshot; the setSystem_
    * and setJob_ methods read fixed indexes from it.
    */
   private long[] m_Cpuinfo_Array;
   /**
    * These system values are cached from the latest snapshot by setSystem_StartValues or
    * setSystem_EndValues and read back by ITimestampedRunnable_execute.
    */
   private int m_SysCpuUtilization;
   private int m_SysCpusOnline;
   private int m_SysZAAPsOnline;
   private int m_SysZIIPsOnline;
   private int m_SysPaging;
   private int m_SysMvs_SUs;
   private int m_SysSrm_MIPs;
   /**
    * Only setSystem_EndValues assigns this field, from index 43.
    */
   private int m_end_SysAvgAvailFrames;
   /**
    * Holds the job's start and stop readings across passes; it stays null when the library did not
    * load.
    */
   private JobInstance m_jobInst;
   private IStringConstantDataAccumulator pAscbIdRecorder;
   private ILongAverageDataAccumulator pcumtcbRecorder;
   private ILongAverageDataAccumulator pcumsrbRecorder;
   private ILongAverageDataAccumulator pcumtotRecorder;
   private ILongAverageDataAccumulator pcumZAAPRecorder;
   private ILongAverageDataAccumulator pcumZIIPRecorder;
   private ILongAverageDataAccumulator pdeltatcbRecorder;
   private ILongAverageDataAccumulator pdeltasrbRecorder;
   private ILongAverageDataAccumulator pdeltatotRecorder;
   private ILongAverageDataAccumulator pdeltaZAAPRecorder;
   private ILongAverageDataAccumulator pdeltaZIIPRecorder;
   private IIntegerAverageDataAccumulator pbelowRecorder;
   private IIntegerAverageDataAccumulator paboveRecorder;
   private IIntegerAverageDataAccumulator psqabRecorder;
   private IIntegerAverageDataAccumulator psqaaRecorder;
   private IStringConstantDataAccumulator pjobNameRecorder;
   private IStringConstantDataAccumulator ssysplexNameRecorder;
   private IStringConstantDataAccumulator ssystemNameRecorder;
   private IStringConstantDataAccumulator ssysIdRecorder;
   private IStringConstantDataAccumulator sosNameRecorder;
   private IStringConstantDataAccumulator sosRevNameRecorder;
   private IStringConstantDataAccumulator slparNameRecorder;
   private IIntegerAverageDataAccumulator sutlRecorder;
   private IIntegerAverageDataAccumulator spagRecorder;
   /**
    * The three processor counters are set to the current count each pass rather than fed data
    * points to aggregate.
    */
   private IIntegerFluctuatingCounterDataAccumulator sProcessorCounter;
   private IIntegerFluctuatingCounterDataAccumulator sZAAPCounter;
   private IIntegerFluctuatingCounterDataAccumulator sZIIPCounter;
   private IIntegerAverageDataAccumulator ssuRecorder;
   private IIntegerAverageDataAccumulator smipRecorder;
   /**
    * Matches the request code 2 that the constructor and ITimestampedRunnable_execute pass as a
    * literal to Cpu.getCurrentTaskInfo.
    */
   public static final int GET_JOB_INFO = 2;
   public static final int GET_JOBLIST_INFO = 3;
   public static final int CLS_IDX = 4;
   /**
    * SYS_IDX matches index 36, where the active CPU count is read, and JOB_IDX matches index 68,
    * where the ASCB number is read; the job readings sit at indexes 68 to 107.
    */
   public static final int SYS_IDX = 36;
   public static final int JOB_IDX = 68;
   public static final int MAX_ARRAY_SIZE = 132;

   public S390JobPoller(IAgent agent, String filteringString) {
      try {
         // Both buffers are allocated before the library check, so they exist even when the poller
         // ends up inactive.
         this.m_sysNames = new byte[65];
         this.m_Cpuinfo_Array = new long[132];

         try {
            // A load failure is only printed; whether the poller runs is decided by
            // LibraryLoader.libraryLoaded() just below.
            LibraryLoader.loadLibrary(agent);
         } catch (Exception ex) {
            System.out.println("Error in S390JobPoller(). " + ex.toString());
         }

         if (!LibraryLoader.libraryLoaded()) {
            // Returning here leaves m_jobInst and every accumulator null.
            return;
         }

         this.m_jobInst = new JobInstance();
         // One snapshot serves as both the start and the end readings for setup.
         Cpu.getCurrentTaskInfo(2, this.m_sysNames, this.m_Cpuinfo_Array);
         // Start and end values are set from the same arrays, so the JobInstance begins with each
         // stop reading equal to its start reading.
         this.setSystem_StartValues(this.m_Cpuinfo_Array);
         this.setJob_StartValues(this.m_sysNames, this.m_Cpuinfo_Array);
         this.setSystem_EndValues(this.m_Cpuinfo_Array);
         this.setJob_EndValues(this.m_sysNames, this.m_Cpuinfo_Array);
         // Fixed-width EBCDIC fields returned by the native call
         String jobName = new String(this.m_sysNames, 0, 8, "Cp500");
         String mName = new String(this.m_sysNames, 8, 8, "Cp500");
         String systemName = mName.trim();
         mName = new String(this.m_sysNames, 16, 4, "Cp500");
         String sysIdName = mName.trim();
         mName = new String(this.m_sysNames, 20, 8, "Cp500");
         String sysplexName = mName.trim();
         mName = new String(this.m_sysNames, 28, 8, "Cp500");
         String lparName = mName.trim();
         mName = new String(this.m_sysNames, 36, 16, "Cp500");
         String osName = mName.trim();
         mName = new String(this.m_sysNames, 52, 6, "Cp500");
         String osRev = mName.trim();
         // Each accumulator is looked up by its full "prefix:name" string; CPU times use long
         // accumulators and memory and system figures use integer ones.
         DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
         mName = "Process Overview:Process TCB CPU Time Cumulative (usecs)";
         this.pcumtcbRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process SRB CPU Time Cumulative (usecs)";
         this.pcumsrbRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process Total CPU Time Cumulative (usecs)";
         this.pcumtotRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process zAAP Time Cumulative (usecs)";
         this.pcumZAAPRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process zIIP Time Cumulative (usecs)";
         this.pcumZIIPRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process TCB CPU Time Interval Delta (usecs)";
         this.pdeltatcbRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process SRB CPU Time Interval Delta (usecs)";
         this.pdeltasrbRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process Total CPU Time Interval Delta (usecs)";
         this.pdeltatotRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process zAAP Time Interval Delta (usecs)";
         this.pdeltaZAAPRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process zIIP Time Interval Delta (usecs)";
         this.pdeltaZIIPRecorder = factory.safeGetLongAverageDataAccumulator(mName);
         mName = "Process Overview:Process User Memory Allocated below 16MB (kb) High water mark";
         // The four memory accumulators receive the JobInstance delta getters for indexes 74 to 77
         // on each pass.
         this.pbelowRecorder = factory.safeGetIntegerAverageDataAccumulator(mName);
         mName = "Process Overview:Process User Memory Allocated above 16MB (kb) High water mark";
         this.paboveRecorder = factory.safeGetIntegerAverageDataAccumulator(mName);
         mName = "Process Overview:Process OS Memory Allocated below 16MB (kb) High water mark";
         this.psqabRecorder = factory.safeGetIntegerAverageDataAccumulator(mName);
         mName = "Process Overview:Process OS Memory Allocated above 16MB (kb) High water mark";
         this.psqaaRecorder = factory.safeGetIntegerAverageDataAccumulator(mName);
         mName = "Process Overview:Process Job Name";
         // String constant accumulators take their value here, once; no later pass changes the job
         // name, ASCB id or any system name.
         this.pjobNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, jobName);
         mName = "Process Overview:Process ASCB Id (Hex)";
         int iVal = this.m_jobInst.get_AscbNum();
         // The ASCB number is shown as upper-case hex with no padding, so a value of 58 becomes
         // "3A".
         String ascbName = Integer.toHexString(iVal).toUpperCase();
         this.pAscbIdRecorder = factory.safeGetStringConstantDataAccumulator(mName, ascbName);
         mName = "System Overview:System Average CPU Utilization (%)";
         // Utilization, MSU capacity and MIPs capacity use percentage accumulators, stored in
         // fields typed as IIntegerAverageDataAccumulator.
         this.sutlRecorder = factory.safeGetIntegerPercentageDataAccumulator(mName);
         mName = "System Overview:System Paging Rate (pages/sec)";
         this.spagRecorder = factory.safeGetIntegerAverageDataAccumulator(mName);
         mName = "System Overview:System Number of Active CPUs";
         // Fluctuating counters hold the latest count, set with
         // IIntegerCounterDataAccumulator_setValue in each pass.
         this.sProcessorCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(mName);
         mName = "System Overview:System Number of Online zAAPs";
         this.sZAAPCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(mName);
         mName = "System Overview:System Number of Online zIIPs";
         this.sZIIPCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(mName);
         mName = "System Overview:System MSU Capacity";
         this.ssuRecorder = factory.safeGetIntegerPercentageDataAccumulator(mName);
         mName = "System Overview:System Approximate MIPs Capacity";
         this.smipRecorder = factory.safeGetIntegerPercentageDataAccumulator(mName);
         mName = "System Overview:Sysplex Name";
         this.ssysplexNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, sysplexName);
         mName = "System Overview:System Name";
         this.ssystemNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, systemName);
         mName = "System Overview:Sys Id";
         this.ssysIdRecorder = factory.safeGetStringConstantDataAccumulator(mName, sysIdName);
         mName = "System Overview:Operating System";
         this.sosNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, osName);
         mName = "System Overview:Operating System Version Level";
         this.sosRevNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, osRev);
         // An LPAR field of all blanks trims to an empty string, and this placeholder is published
         // instead.
         if (lparName.length() == 0) {
            lparName = "- none -";
         }

         mName = "System Overview:LPAR Name";
         this.slparNameRecorder = factory.safeGetStringConstantDataAccumulator(mName, lparName);
      } catch (Exception ex) {
         // Any exception during setup is printed and the object is still constructed.
         System.out.println(ex.toString());
      }

   }

   /**
    * Returns 29 metrics in a fixed order that differs from the order in which the accumulators
    * were obtained.
    */
   public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
      // Without the native library no accumulator was created, so there is no metric.
      if (!LibraryLoader.libraryLoaded()) {
         return new AgentMetric[0];
      }

      return new AgentMetric[]{this.pcumtcbRecorder.IDataAccumulator_getMetric(), this.pcumsrbRecorder.IDataAccumulator_getMetric(), this.pcumtotRecorder.IDataAccumulator_getMetric(), this.pcumZAAPRecorder.IDataAccumulator_getMetric(), this.pcumZIIPRecorder.IDataAccumulator_getMetric(), this.pdeltatcbRecorder.IDataAccumulator_getMetric(), this.pdeltasrbRecorder.IDataAccumulator_getMetric(), this.pdeltatotRecorder.IDataAccumulator_getMetric(), this.pdeltaZAAPRecorder.IDataAccumulator_getMetric(), this.pdeltaZIIPRecorder.IDataAccumulator_getMetric(), this.pbelowRecorder.IDataAccumulator_getMetric(), this.paboveRecorder.IDataAccumulator_getMetric(), this.psqabRecorder.IDataAccumulator_getMetric(), this.psqaaRecorder.IDataAccumulator_getMetric(), this.pjobNameRecorder.IDataAccumulator_getMetric(), this.pAscbIdRecorder.IDataAccumulator_getMetric(), this.ssysplexNameRecorder.IDataAccumulator_getMetric(), this.ssystemNameRecorder.IDataAccumulator_getMetric(), this.ssysIdRecorder.IDataAccumulator_getMetric(), this.sosNameRecorder.IDataAccumulator_getMetric(), this.sosRevNameRecorder.IDataAccumulator_getMetric(), this.sutlRecorder.IDataAccumulator_getMetric(), this.spagRecorder.IDataAccumulator_getMetric(), this.sProcessorCounter.IDataAccumulator_getMetric(), this.sZAAPCounter.IDataAccumulator_getMetric(), this.sZIIPCounter.IDataAccumulator_getMetric(), this.ssuRecorder.IDataAccumulator_getMetric(), this.smipRecorder.IDataAccumulator_getMetric(), this.slparNameRecorder.IDataAccumulator_getMetric()};
   }

   /**
    * Nothing is cleared here, so each accumulator keeps whatever state it already holds.
    */
   public void IMetricRecordingAwareDataPoller_resetPoller() {
   }

   /**
    * The timestamp argument is not used; each call takes a fresh snapshot and records one data
    * point or counter value per metric.
    */
   public void ITimestampedRunnable_execute(long val) {
      if (!LibraryLoader.libraryLoaded()) {
         return;
      }

      try {
         // Overwrites the shared arrays, so the values read from them below come from this pass
         // only.
         Cpu.getCurrentTaskInfo(2, this.m_sysNames, this.m_Cpuinfo_Array);
         // Only the end setters run, so the JobInstance start readings stay as they were before
         // this pass.
         this.setSystem_EndValues(this.m_Cpuinfo_Array);
         this.setJob_EndValues(this.m_sysNames, this.m_Cpuinfo_Array);
         long lvalue = 0L;
         // Cumulative metrics take the JobInstance stop fields directly, that is the raw readings
         // from this snapshot.
         lvalue = this.m_jobInst.m_jend_TcbProcessorTime;
         this.pcumtcbRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.m_jend_SrbProcessorTime;
         this.pcumsrbRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.m_jend_TotalProcessorTime;
         this.pcumtotRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.m_jend_TotalZAAPTime;
         this.pcumZAAPRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.m_jend_TotalZIIPTime;
         this.pcumZIIPRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         // Interval deltas come from JobInstance, which works them out from its stored start and
         // stop readings.
         lvalue = this.m_jobInst.get_Tcb_DeltaProcessorTime();
         this.pdeltatcbRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.get_Srb_DeltaProcessorTime();
         this.pdeltasrbRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.get_Total_DeltaProcessorTime();
         this.pdeltatotRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.get_DeltazAAP_AssbTime();
         this.pdeltaZAAPRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         lvalue = this.m_jobInst.get_DeltazIIP_AssbTime();
         this.pdeltaZIIPRecorder.ILongAggregatingDataAccumulator_recordDataPoint(lvalue);
         // Memory figures go to integer accumulators through the JobInstance delta getters.
         int dValue = this.m_jobInst.get_DeltaUserPrivBelow16MB();
         this.pbelowRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         dValue = this.m_jobInst.get_DeltaUserPrivAbove16MB();
         this.paboveRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         dValue = this.m_jobInst.get_DeltaLsqaPrivBelow16MB();
         this.psqabRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         dValue = this.m_jobInst.get_DeltaLsqaPrivAbove16MB();
         this.psqaaRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         // Processor counts replace the previous value instead of being averaged.
         int count = this.m_SysCpusOnline;
         this.sProcessorCounter.IIntegerCounterDataAccumulator_setValue(count);
         count = this.m_SysZAAPsOnline;
         this.sZAAPCounter.IIntegerCounterDataAccumulator_setValue(count);
         count = this.m_SysZIIPsOnline;
         this.sZIIPCounter.IIntegerCounterDataAccumulator_setValue(count);
         // Utilization and paging rate are recorded straight from the cached system fields.
         dValue = this.m_SysCpuUtilization;
         this.sutlRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         dValue = this.m_SysPaging;
         this.spagRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         dValue = this.m_end_SysAvgAvailFrames;
         dValue = this.m_SysMvs_SUs;
         // MSU capacity is recorded as cached from index 50.
         this.ssuRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         // The MIPs figure was already scaled to thousands and rounded by the system setters.
         dValue = this.m_SysSrm_MIPs;
         this.smipRecorder.IIntegerAggregatingDataAccumulator_recordDataPoint(dValue);
         // Runs only after every delta has been read, so whatever it changes in the JobInstance
         // affects the next pass, not the values recorded in this one.
         this.m_jobInst.setNextPassValues();
      } catch (Exception ex) {
         // An exception skips the rest of the pass, including setNextPassValues, and is only
         // printed.
         System.out.println(ex.toString());
      }

   }

   /**
    * Casts each long reading to int. Only the constructor calls this method, once, before
    * setSystem_EndValues overwrites the same fields from the same array.
    */
   public void setSystem_StartValues(long[] Cpuinfo_Array) {
      this.m_SysZAAPsOnline = (int)Cpuinfo_Array[2];
      this.m_SysZIIPsOnline = (int)Cpuinfo_Array[3];
      this.m_SysCpusOnline = (int)Cpuinfo_Array[36];
      this.m_SysCpuUtilization = (int)Cpuinfo_Array[40];
      this.m_SysPaging = (int)Cpuinfo_Array[41];
      this.m_SysMvs_SUs = (int)Cpuinfo_Array[50];
      // Adds 500 and divides by 1000, rounding to the nearest thousand: 1234567 becomes 1235067
      // and then 1235, while 1234499 becomes 1234.
      this.m_SysSrm_MIPs = (int)(Cpuinfo_Array[49] + 500L) / 1000;
   }

   /**
    * Sets the same fields as setSystem_StartValues, plus m_end_SysAvgAvailFrames from index 43.
    */
   public void setSystem_EndValues(long[] Cpuinfo_Array) {
      this.m_SysZAAPsOnline = (int)Cpuinfo_Array[2];
      this.m_SysZIIPsOnline = (int)Cpuinfo_Array[3];
      this.m_SysCpusOnline = (int)Cpuinfo_Array[36];
      this.m_SysCpuUtilization = (int)Cpuinfo_Array[40];
      this.m_SysPaging = (int)Cpuinfo_Array[41];
      this.m_end_SysAvgAvailFrames = (int)Cpuinfo_Array[43];
      this.m_SysMvs_SUs = (int)Cpuinfo_Array[50];
      this.m_SysSrm_MIPs = (int)(Cpuinfo_Array[49] + 500L) / 1000;
   }

   /**
    * The jobName parameter is the whole names buffer; only its first 8 bytes are used.
    */
   public void setJob_StartValues(byte[] jobName, long[] Cpuinfo_Array) {
      long tcb_millisecs = Cpuinfo_Array[69];
      long srb_millisecs = Cpuinfo_Array[70];
      this.m_jobInst.set_Tcb_StartProcessorTime(tcb_millisecs);
      this.m_jobInst.set_Srb_StartProcessorTime(srb_millisecs);
      // The total is the sum of the two readings, so 4000 and 250 give a start total of 4250.
      this.m_jobInst.set_Total_StartProcessorTime(tcb_millisecs + srb_millisecs);
      this.m_jobInst.set_StartzAAP_AssbTime(Cpuinfo_Array[101]);
      // The zIIP reading is the sum of indexes 105 and 107, so 1200 and 300 give 1500;
      // setJob_EndValues adds the same pair.
      this.m_jobInst.set_StartzIIP_AssbTime(Cpuinfo_Array[105] + Cpuinfo_Array[107]);
      this.m_jobInst.set_AscbNum(Cpuinfo_Array[68]);
      // These bytes are decoded with the platform default charset.
      this.m_jobInst.set_Jobname(new String(jobName, 0, 8));
   }

   /**
    * Writes the stop readings that JobInstance compares with its start readings; unlike
    * setJob_StartValues it also sets the four memory readings and leaves ASCB number and job name
    * unchanged.
    */
   public void setJob_EndValues(byte[] jobName, long[] Cpuinfo_Array) {
      long tcb_millisecs = Cpuinfo_Array[69];
      long srb_millisecs = Cpuinfo_Array[70];
      this.m_jobInst.set_Tcb_StopProcessorTime(tcb_millisecs);
      this.m_jobInst.set_Srb_StopProcessorTime(srb_millisecs);
      this.m_jobInst.set_Total_StopProcessorTime(tcb_millisecs + srb_millisecs);
      this.m_jobInst.set_StopzAAP_AssbTime(Cpuinfo_Array[101]);
      this.m_jobInst.set_StopzIIP_AssbTime(Cpuinfo_Array[105] + Cpuinfo_Array[107]);
      // The memory indexes interleave: user storage is at 74 and 76, and LSQA storage at 75 and
      // 77.
      this.m_jobInst.set_StopUserPrivBelow16MB(Cpuinfo_Array[74]);
      this.m_jobInst.set_StopUserPrivAbove16MB(Cpuinfo_Array[76]);
      this.m_jobInst.set_StopLsqaPrivBelow16MB(Cpuinfo_Array[75]);
      this.m_jobInst.set_StopLsqaPrivAbove16MB(Cpuinfo_Array[77]);
   }
}
