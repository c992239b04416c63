package com.dorratra.introscope.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Sets up a JVM of its own that runs a host under the agent, as the run tests do: a manifest-only
 * agent jar naming AgentStarter as its premain class (the agent's classes come from the class path),
 * and the java command with -javaagent and the profile.
 */
public class AgentRun
{
	/**
	 * Returns a ProcessBuilder for the java command that runs mainAndArgs under the agent with the
	 * given profile; it writes the manifest-only agent jar into folder (once). The verifier flags are
	 * needed for rewritten classes of version 51.
	 */
	public static ProcessBuilder java(File folder, File profile, String classPath, String... mainAndArgs) throws IOException
	{
		return java(folder, profile, List.<String>of(), classPath, mainAndArgs);
	}

	/**
	 * As {@link #java(File, File, String, String...)}, with the JVM options given (-D..., -X...)
	 * before -javaagent.
	 */
	public static ProcessBuilder java(File folder, File profile, List<String> options, String classPath, String... mainAndArgs)
			throws IOException
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-XX:+UnlockDiagnosticVMOptions",
				"-XX:-BytecodeVerificationRemote"));
		command.addAll(options);
		command.addAll(List.of("-javaagent:" + agentJar(folder, false) + "=" + profile, "-cp", classPath));
		command.addAll(List.of(mainAndArgs));
		return new ProcessBuilder(command);
	}

	/**
	 * The manifest-only agent jar, agent.jar in folder, written unless it is there already; its
	 * manifest also allows class redefinition when asked.
	 */
	public static File agentJar(File folder, boolean canRedefineClasses) throws IOException
	{
		File agentJar = new File(folder, "agent.jar");
		if (agentJar.exists())
			return agentJar;
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", AgentStarter.class.getName());
		if (canRedefineClasses)
			manifest.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
		return agentJar;
	}
}
