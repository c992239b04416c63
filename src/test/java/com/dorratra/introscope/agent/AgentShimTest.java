/*
 * Starts the agent in this JVM from a profile copy whose service plugin list is empty. It then
 * calls AgentShim.ProbeBuilderEntryPoint_loadTracer as rewritten code would, finishes the returned
 * tracers and forces a harvest. Afterwards it reads the metrics file in the temporary folder.
 * @After clears the agent from AgentShim so no test sees another test's agent.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.webappsupport.tomcat.trace.TomcatThreadPoolTracer;

import standin.tomcat.WorkerPool;

/**
 * Drives the entry points the way rewritten code does, with the shipped profile (its services
 * left out) and shipped tracers on the stand-in host's pool, and reads what the Enterprise Manager
 * stand-in wrote.
 */
public class AgentShimTest
{
	private static final String kDescriptor = "(Ljava/lang/Runnable;)V";

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private EnterpriseAgent fAgent;

	@Before
	public void startAgent() throws IOException
	{
		// Setting the service list to an empty value keeps the profile's services from starting in
		// this JVM.
		fAgent = AgentStarter.startAgent(AgentRun.profile(fFolder.getRoot(), "agent.properties",
			"introscope.agent.extensions.plugins.service="));
	}

	@After
	public void stopAgent()
	{
		AgentShim.setAgent(null);
	}

	@Test
	public void aMetricShutOffOverAConflictingTypeIsShutOffForTheAgent()
	{
		// The first accumulator registered under A:Count stays live; the second asks for another
		// type under the same name and is reported as shut off.
		IDataAccumulator counter = fAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator("A:Count");
		IDataAccumulator conflicting = fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator("A:Count");
		assertFalse(fAgent.IAgent_isMetricShutOff(counter.IDataAccumulator_getMetric()));
		assertTrue(fAgent.IAgent_isMetricShutOff(conflicting.IDataAccumulator_getMetric()));
	}

	private static String param(Class<?> tracer, String name)
	{
		// Each tracer is written as ",class,name=..." so several can be concatenated; e.g. two
		// entries give ",C,name=X,C,name=Y".
		return "," + tracer.getName() + ",name=" + name;
	}

	private static IMethodTracer call(Object pool, String param)
	{
		// The first argument is derived from the parameter string, so equal strings give equal
		// values.
		return AgentShim.ProbeBuilderEntryPoint_loadTracer(param.hashCode(), WorkerPool.class.getName(), "execute", kDescriptor, pool, param);
	}

	private List<String> harvest() throws IOException
	{
		// Harvesting now writes the metrics without waiting for an interval, so the file can be
		// read right after.
		fAgent.harvest();
		return AgentRun.metrics(fFolder.getRoot());
	}

	/**
	 * The second thread-pool tracer's placeholder is not closed, so it throws when it finishes; the
	 * call still ends and the first reports.
	 */
	@Test
	public void harvestSendsWhatTracersComputed() throws IOException
	{
		// In the first name, {classname} becomes WorkerPool and {TC_getMaxThreads} becomes
		// getMaxThreads with value 2 from WorkerPool(2); three calls still leave one line.
		String param = param(TomcatThreadPoolTracer.class, "Tomcat|{classname}:{TC_getMaxThreads}")
			+ param(TomcatThreadPoolTracer.class, "Tomcat|ThreadPool:{TC_getMaxThreads");
		for (int i = 0; i < 3; i++)
			call(new WorkerPool(2), param).IMethodTracer_finishTrace();
		assertEquals("[Tomcat|WorkerPool:getMaxThreads = 2]", harvest().toString());
	}

	@Test
	public void nestedCallOnTheSameObjectIsTracedOnce() throws IOException
	{
		String param = param(BlamePointTracer.class, "Pool");
		WorkerPool pool = new WorkerPool(2);
		// The outer call and the call on a second pool count; the inner call on the same pool
		// while outer is open does not, giving 2 responses.
		IMethodTracer outer = call(pool, param);
		call(pool, param).IMethodTracer_finishTrace();
		call(new WorkerPool(2), param).IMethodTracer_finishTrace();
		outer.IMethodTracer_finishTrace();
		assertTrue(harvest().contains("Pool:Responses Per Interval = 2"));
	}

	@Test
	public void anUnknownTracerIsSkippedAndCallsRunWithoutAgent() throws IOException
	{
		// The unknown class is skipped and BlamePointTracer still counts the first call; after the
		// agent is cleared, the entry point still returns a tracer, but its call adds nothing, so
		// the count stays 1.
		String param = ",no.such.Tracer,name=A:B" + param(BlamePointTracer.class, "Pool");
		call(new WorkerPool(2), param).IMethodTracer_finishTrace();
		AgentShim.setAgent(null);
		IMethodTracer tracer = call(new WorkerPool(2), param);
		assertNotNull(tracer);
		tracer.IMethodTracer_finishTrace();
		assertTrue(harvest().contains("Pool:Responses Per Interval = 1"));
	}
}
