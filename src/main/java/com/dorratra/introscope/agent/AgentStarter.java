/*
 * Turns an agent profile path into a running agent registered in AgentShim. premain resolves the
 * path from the agent argument or the introscope.agentProfile property and starts the agent. It
 * then starts AutoProbe and the profile's services on that agent, each step guarded so that one
 * failure does not stop the next. startAgentFromProfile is the synchronized path that both premain
 * and AgentShim's entry hook go through.
 */
package com.dorratra.introscope.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.util.properties.IndexedProperties;

/**
 * Starts the agent: from -javaagent:&lt;jar&gt;=&lt;profile&gt;, or at the start of an application
 * whose main was rewritten to call AgentShim.ProbeBuilderEntryPoint_initializeAgentShim. The
 * profile is a properties file; without an agent argument its path is the system property
 * introscope.agentProfile.
 */
public final class AgentStarter
{
	public static final String kProfileSystemProperty = "introscope.agentProfile";

	private AgentStarter()
	{
	}

	public static void premain(String agentArgument, Instrumentation instrumentation)
	{
		// A missing or blank argument falls back to the property; an argument of "  app.profile "
		// is trimmed to "app.profile".
		String profile = (agentArgument == null || agentArgument.trim().length() == 0) ? System.getProperty(kProfileSystemProperty)
			: agentArgument.trim();
		startAgentFromProfile(profile);
		// AutoProbe instruments classes as they load
		if (profile != null && AgentShim.isAgentAvailable())
		{
			// Both this step and the services step run only when a path was given and an agent is
			// set, which includes an agent that was already running before premain.
			try
			{
				((EnterpriseAgent) AgentShim.getAgent()).startAutoProbe(instrumentation, new File(profile));
			}
			catch (Throwable e)
			{
				System.err.println("Agent: AutoProbe cannot start; classes are not instrumented as they load"); // $NON-NLS-1$
				e.printStackTrace();
			}
		}
		// the services the profile names, and hot configuration
		if (profile != null && AgentShim.isAgentAvailable())
		{
			try
			{
				((EnterpriseAgent) AgentShim.getAgent()).startServices(new File(profile));
			}
			catch (Throwable e)
			{
				System.err.println("Agent: the services cannot start"); // $NON-NLS-1$
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts an agent from the profile and makes it this process's agent, unless one runs already.
	 * A failure is printed and leaves the process without an agent.
	 */
	static synchronized void startAgentFromProfile(String profile)
	{
		// Checked while holding the class lock, so when two callers race, one agent is started and
		// the other caller returns here.
		if (AgentShim.isAgentAvailable())
			return;
		if (profile == null)
		{
			System.err.println("Agent: no agent profile given (-javaagent:<jar>=<profile> or -D" + kProfileSystemProperty // $NON-NLS-1$
				+ "=<profile>); the agent does not run"); // $NON-NLS-1$
			return;
		}
		try
		{
			startAgent(new File(profile));
		}
		catch (Exception e)
		{
			System.err.println("Agent: cannot start from profile " + profile + "; the agent does not run"); // $NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Reads the profile, makes the agent, starts it and sets it in AgentShim.
	 */
	public static EnterpriseAgent startAgent(File profile) throws IOException
	{
		IndexedProperties properties = new IndexedProperties();
		InputStream in = new FileInputStream(profile);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		// The agent receives the profile's absolute parent directory, so a relative profile path
		// is first resolved against the working directory.
		EnterpriseAgent agent = new EnterpriseAgent(properties, profile.getAbsoluteFile().getParentFile());
		agent.start();
		// The agent is set only after start returns, so AgentShim never hands out an agent whose
		// start threw; this public method does not check for an existing agent and replaces one if
		// called directly.
		AgentShim.setAgent(agent);
		return agent;
	}
}
