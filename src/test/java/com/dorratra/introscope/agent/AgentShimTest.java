package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Drives the entry points the way rewritten code does and reads what the Enterprise Manager
 * stand-in wrote.
 */
public class AgentShimTest
{
	private static final String kDescriptor = "(Ljava/lang/Runnable;)V";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private EnterpriseAgent fAgent;
	private File fMetricsFile;

	/** A traced pool. */
	public static class Pool
	{
	}

	/** Counts the calls it finishes, per interval. */
	public static class CountingTracer extends ASingleMetricTracerFactory
	{
		public CountingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sample)
		{
			super(agent, parameters, probe, sample);
		}

		protected IDataAccumulator createDataAccumulator(String metricName)
		{
			return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data)
		{
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data)
		{
			((com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator) getDataAccumulator(data))
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}

	/** Throws at start and finish, so it never reports. */
	public static class ThrowingTracer extends CountingTracer
	{
		public ThrowingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sample)
		{
			super(agent, parameters, probe, sample);
		}

		public void ITracer_startTrace(int tracerIndex, InvocationData data)
		{
			throw new IllegalStateException("start");
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data)
		{
			throw new Error("finish");
		}
	}

	@Before
	public void startAgent() throws IOException
	{
		fMetricsFile = new File(fFolder.getRoot(), "em/metrics.txt");
		Properties profile = new Properties();
		profile.setProperty(EnterpriseAgent.kMetricsFileProperty, "em/metrics.txt");
		File profileFile = fFolder.newFile("agent.properties");
		try (OutputStream out = new FileOutputStream(profileFile))
		{
			profile.store(out, null);
		}
		fAgent = AgentStarter.startAgent(profileFile);
	}

	@After
	public void stopAgent()
	{
		AgentShim.setAgent(null);
	}

	@Test
	public void aMetricShutOffOverAConflictingTypeIsShutOffForTheAgent()
	{
		IDataAccumulator counter = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator("A:Count");
		IDataAccumulator conflicting = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator("A:Count");
		assertFalse(fAgent.IAgent_isMetricShutOff(counter.IDataAccumulator_getMetric()));
		assertTrue(fAgent.IAgent_isMetricShutOff(conflicting.IDataAccumulator_getMetric()));
	}

	private static String param(Class<?> tracer, String name)
	{
		return "," + tracer.getName() + ",name=" + name;
	}

	private static IMethodTracer call(Object pool, String param)
	{
		return AgentShim.ProbeBuilderEntryPoint_loadTracer(param.hashCode(), Pool.class.getName(), "execute", kDescriptor, pool, param);
	}

	private List<String> harvest() throws IOException
	{
		fAgent.harvest();
		return Files.readAllLines(fMetricsFile.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void harvestSendsWhatTracersComputed() throws IOException
	{
		String param = param(CountingTracer.class, "Pool|{classname}:{method} Calls") + param(ThrowingTracer.class, "Pool:Thrown");
		for (int i = 0; i < 3; i++)
			call(new Pool(), param).IMethodTracer_finishTrace();
		assertEquals("[Pool|AgentShimTest$Pool:execute Calls = 3]", harvest().toString());
	}

	@Test
	public void nestedCallOnTheSameObjectIsTracedOnce() throws IOException
	{
		String param = param(CountingTracer.class, "Pool:Calls");
		Pool pool = new Pool();
		IMethodTracer outer = call(pool, param);
		call(pool, param).IMethodTracer_finishTrace();
		call(new Pool(), param).IMethodTracer_finishTrace();
		outer.IMethodTracer_finishTrace();
		assertEquals("[Pool:Calls = 2]", harvest().toString());
	}

	@Test
	public void anUnknownTracerIsSkippedAndCallsRunWithoutAgent() throws IOException
	{
		String param = ",no.such.Tracer,name=A:B" + param(CountingTracer.class, "Pool:Calls");
		call(new Pool(), param).IMethodTracer_finishTrace();
		AgentShim.setAgent(null);
		IMethodTracer tracer = call(new Pool(), param);
		assertNotNull(tracer);
		tracer.IMethodTracer_finishTrace();
		assertEquals("[Pool:Calls = 1]", harvest().toString());
	}
}
