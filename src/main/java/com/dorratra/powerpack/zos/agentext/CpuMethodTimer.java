/*
 * Measures the CPU time of each traced method call on z/OS by reading per-thread CP, zAAP and zIIP
 * CPU counters through a native call at start and at finish. startTrace puts the CP start value in
 * the invocation data's CPU start time and carries the zAAP and zIIP start values in a long array
 * stored under kZOS_Long_ArrayKey. finishTrace reads the counters again and takes the differences.
 * It records CP time in this tracer's long-average accumulator and the zAAP and zIIP times in
 * accumulators named from the component name's prefix. Both trace methods return at once while
 * LibraryLoader reports the library as not loaded.
 */
package com.dorratra.powerpack.zos.agentext;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final
class CpuMethodTimer
	extends ASingleMetricTracerFactory
{

	/**
	 * Holds the invocation most recently passed to startTrace on this tracer instance; in this
	 * class it is read only in the blame-stack error messages of finishTrace.
	 */
	InvocationData start_invoke_data;

	public static final String kZAAP_Start_CpuTimeKey = "ZAAP_CPU_TimeB";
	public static final String kZIIP_Start_CpuTimeKey = "ZIIP_CPU_TimeB";
	public static final String kHLQ_CpuTimeKey = "HLQ_CPU_TimeB";
	public static final String kZOS_Long_ArrayKey = "ZOS_Long_ArrayB";

	/**
	 * Appended to the component-name prefix, so a component "Frontends:Apps" yields
	 * "Frontends:ZAAP CPU Time (us)".
	 */
	public static final String kZAAP_CpuTime_Suffix = ":ZAAP CPU Time (us)";
	public static final String kZIIP_CpuTime_Suffix = ":ZIIP CPU Time (us)";

	public
	CpuMethodTimer(IAgent agent, 
	               AttributeListing parameters, 
	               ProbeIdentification probe,
	               Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
		// A load failure is printed and not rethrown, so the tracer is still built;
		// libraryLoaded() then stays false and both trace methods do nothing.
		try
		{
			LibraryLoader.loadLibrary(agent);
		}
		catch (Exception ex)
		{
			System.out.println( ex.toString() );
			System.out.println("   ---WILYWILY---CpuMethodTimer FAILED to load JNI libcpuinfoXX.so file");
		}
		start_invoke_data = null;
	}
	
	/**
	  * Creates the long average accumulator for the method's CPU time metric.
	  */
	  protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
		{
			return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
		}

	  public
	  void ITracer_startTrace(int internalTracerId, InvocationData thTracerInvocationData) 
	  {  
			// if LIBRARIES NOT LOADED THEN RETURN
			if (!LibraryLoader.libraryLoaded())
			{
				return;
			}

			ILongAverageDataAccumulator thCpuTime = (ILongAverageDataAccumulator) getDataAccumulator(thTracerInvocationData);
			start_invoke_data = null;
	    if (!thCpuTime.IDataAccumulator_isShutOff()) 
			{

				try 
				{
					// Indices 0 to 2 are filled by the native call, and 10 and 11 keep the zAAP
					// and zIIP start values. finishTrace reuses this same array, so the second
					// native call can overwrite 0 to 2 while the start values in 10 and 11 remain
					// readable.
					long[] m_CpuTime_Array = new long[12];

					long beginCP_ThreadCpuTime;
					long beginzAAP_ThreadCpuTime;
					long beginzIIP_ThreadCpuTime;
      		
					// native call fills [0] CP, [1] zAAP and [2] zIIP thread CPU time
					Cpu.getCurrentThread_CpuZAAPTimeUsed(m_CpuTime_Array);

					beginCP_ThreadCpuTime = m_CpuTime_Array[0];
					beginzAAP_ThreadCpuTime = m_CpuTime_Array[1];
					beginzIIP_ThreadCpuTime = m_CpuTime_Array[2];

					// Only the CP value has a dedicated field in InvocationData, so the other two
					// start values travel in the stored array.
					thTracerInvocationData.setCPUStartTime(beginCP_ThreadCpuTime);

					// keep the zAAP/zIIP start values for finishTrace
					m_CpuTime_Array[10] = beginzAAP_ThreadCpuTime;
					m_CpuTime_Array[11] = beginzIIP_ThreadCpuTime;
					thTracerInvocationData.put(kZOS_Long_ArrayKey, m_CpuTime_Array);
				}
				catch (Exception ex)
				{
					System.out.println( ex.toString() );
				}
			}

			// Set even when the accumulator was shut off or the native call threw, so the blame
			// stack push below still happens and pairs with the removal in finishTrace.
			start_invoke_data = thTracerInvocationData;
			addToBlameStackIfEnabled(thTracerInvocationData);
	  }

	  public
	  void ITracer_finishTrace(int internalTracerId, InvocationData thTracerInvocationData) 
	  {
			// if LIBRARIES NOT LOADED THEN RETURN
			if (!LibraryLoader.libraryLoaded())
			{
				return;
			}

			// Stays null if the invocation data is null or the removal throws; recordDataPoint
			// then gets a null snapshot.
			BlameStackSnapshot snapshot = null; 
			if(thTracerInvocationData != null)
				{
					try
					{
						snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(thTracerInvocationData);
					}catch(Exception ex){
						System.out.println( "zOS_EXT: removeFromBlameStack error - data=" + thTracerInvocationData + "  Start_data=" + start_invoke_data + "  " + ex.toString() );
						ex.printStackTrace();
						System.out.println( "zOS_EXT: removeFromBlameStack error - data=" + thTracerInvocationData + "  Start_data=" + start_invoke_data + "  " + ex.toString() );
					}
				}

			ILongAverageDataAccumulator averageCPU = (ILongAverageDataAccumulator) getDataAccumulator(thTracerInvocationData);
      
			try
			{
				if(!averageCPU.IDataAccumulator_isShutOff())
				{
					long beginCP_ThreadCpuTime = thTracerInvocationData.getCPUStartTime();

					// Read long array from the data recorder
					//	   retrieve  beginzAAP_ThreadCpuTime 
					//             beginzIIP_ThreadCpuTime 
					long[] m_CpuTime_Array = (long[])(long[])thTracerInvocationData.get(kZOS_Long_ArrayKey);

					long beginzAAP_ThreadCpuTime = m_CpuTime_Array[10];
					long beginzIIP_ThreadCpuTime = m_CpuTime_Array[11];

					// native call fills [0] CP, [1] zAAP and [2] zIIP thread CPU time
					Cpu.getCurrentThread_CpuZAAPTimeUsed(m_CpuTime_Array);

					long endCP_ThreadCpuTime = m_CpuTime_Array[0];
					long endzAAP_ThreadCpuTime = m_CpuTime_Array[1];
					long endzIIP_ThreadCpuTime = m_CpuTime_Array[2];

					// Entry Point accumulator Custom Metric Group
					String HLQ_metricName = null;

					// Get the ComponentName for the AAP/IIP Metrics
					String cpu_ComponentName = thTracerInvocationData.getComponentName();
					if(cpu_ComponentName != null)
					{
						// The prefix before the first colon names the zAAP and zIIP metrics; with
						// no colon, or a colon at index 0 such as ":X", the whole name is used.
						int colon_offset = cpu_ComponentName.indexOf(":");
						if(colon_offset <= 0)
						{
							HLQ_metricName = cpu_ComponentName;
						}
						else
						{
							HLQ_metricName = cpu_ComponentName.substring(0, colon_offset);
						}
					}
					else if ((cpu_ComponentName = thTracerInvocationData.getOriginalComponentName()) == null && 
									 (cpu_ComponentName = formatParameterizedName(thTracerInvocationData)) == null)
					{
						System.out.println("   ---WILYWILY--- finishTrace_CpuTimer B: ComponentName STILL = NULL");
						return;
					}
					else
					{
						// if this is a Component Name 
						int colon_offset = cpu_ComponentName.indexOf(":");
						if(colon_offset <= 0)
						{
							HLQ_metricName = cpu_ComponentName;
						}
						else
						{
							HLQ_metricName = cpu_ComponentName.substring(0, colon_offset);
						}
					}

    			long totalCP_ThreadCpuTime= endCP_ThreadCpuTime - beginCP_ThreadCpuTime;
    			long totalzAAP_ThreadCpuTime= endzAAP_ThreadCpuTime - beginzAAP_ThreadCpuTime;
    			long totalzIIP_ThreadCpuTime= endzIIP_ThreadCpuTime - beginzIIP_ThreadCpuTime;
    			// A negative difference is recorded as zero: a begin value of 500 and an end value
    			// of 300 give 0, not -200.
    			if(totalCP_ThreadCpuTime < 0)
					{
	  				totalCP_ThreadCpuTime = 0;
					}
    			if(totalzAAP_ThreadCpuTime < 0)
					{
	  				totalzAAP_ThreadCpuTime = 0;
					}
    			if(totalzIIP_ThreadCpuTime < 0)
					{
	  				totalzIIP_ThreadCpuTime = 0;
					}

    			// -- Entry point AAP IIP data recorders.
    			ILongAverageDataAccumulator recorder_AveragezAAP = null;
    			ILongAverageDataAccumulator recorder_AveragezIIP = null;

					if(HLQ_metricName != null)
					{
						String formattedMetricName;
						formattedMetricName = new String(HLQ_metricName + kZAAP_CpuTime_Suffix);  
						// The accumulators are fetched by name on every finish, using the prefix
						// computed above.
						recorder_AveragezAAP = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);

						formattedMetricName = new String(HLQ_metricName + kZIIP_CpuTime_Suffix);
						recorder_AveragezIIP = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);

					}

    			// CP time goes to this tracer's own metric, and zAAP and zIIP times go to the
    			// prefix-named metrics.
    			averageCPU.ILongAggregatingDataAccumulator_recordDataPoint(totalCP_ThreadCpuTime, snapshot);

    			// Now record the AAP & IIP Data
					if(recorder_AveragezAAP != null)						
					{
						recorder_AveragezAAP.ILongAggregatingDataAccumulator_recordDataPoint(totalzAAP_ThreadCpuTime, snapshot);
					}
					if(recorder_AveragezIIP != null)
					{
						recorder_AveragezIIP.ILongAggregatingDataAccumulator_recordDataPoint(totalzIIP_ThreadCpuTime, snapshot);
					}

				}
			}
			catch (Exception ex)
			{
				// Any exception in the finish path is printed and swallowed, so a call may record
				// only some of its three values or none.
				System.out.println( ex.toString() );
			}

	  }
  

}
