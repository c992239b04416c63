/*
 * Shared setup for tests that run a host in its own JVM under the agent. profile copies a file
 * from config/ into a test folder with paths made absolute and output redirected there. java
 * builds the command line that hands that copy to the agent. metrics later reads the file the copy
 * pointed to. Pass profile and metrics the same folder, and write the profile before starting the
 * process.
 */
package com.dorratra.introscope.agent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sets up a JVM of its own that runs a host under the agent, as the run tests do: the java command
 * with -javaagent naming the built jar and the profile.
 */
public class AgentRun
{
	/**
	 * Returns a ProcessBuilder for the java command that runs mainAndArgs under the agent with the
	 * given profile. The verifier flags are needed for rewritten classes of version 51.
	 */
	public static ProcessBuilder java(File folder, File profile, String classPath, String... mainAndArgs) throws IOException
	{
		// With no extra JVM options.
		return java(folder, profile, List.<String>of(), classPath, mainAndArgs);
	}

	/**
	 * As {@link #java(File, File, String, String...)}, with the JVM options given (-D..., -X...)
	 * before -javaagent.
	 */
	public static ProcessBuilder java(File folder, File profile, List<String> options, String classPath, String... mainAndArgs)
			throws IOException
	{
		// Resulting order: java, the verifier flags, the options, -javaagent:<jar>=<profile>, -cp
		// and the class path, then the main class and its arguments; the profile travels as the
		// agent's argument after '='.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-XX:+UnlockDiagnosticVMOptions",
				"-XX:-BytecodeVerificationRemote"));
		command.addAll(options);
		command.addAll(List.of("-javaagent:" + agentJar() + "=" + profile, "-cp", classPath));
		command.addAll(List.of(mainAndArgs));
		return new ProcessBuilder(command);
	}

	/**
	 * The built jar, as the README starts it: the tools' class path, and the agent, whose manifest
	 * names the premain class and allows class redefinition.
	 */
	public static File agentJar()
	{
		// The path is relative to the working directory, so the tests expect to run from the
		// project root after the jar is built.
		return new File("target/performance-agent-1.0.jar").getAbsoluteFile();
	}

	/**
	 * Writes into folder a copy of the shipped profile config/name, changing only what a run needs:
	 * the Enterprise Manager stand-in's file and the AutoProbe log go into folder (metrics.txt,
	 * autoprobe.log), paths relative to config/ (alone or in a comma list) are made absolute, and the
	 * "key=value" lines given are set. Returns the copy.
	 */
	public static File profile(File folder, String name, String... settings) throws IOException
	{
		Properties profile = new Properties();
		// The profile is read from config/ under the working directory.
		try (Reader in = Files.newBufferedReader(Paths.get("config", name)))
		{
			profile.load(in);
		}
		for (String key : profile.stringPropertyNames())
		{
			List<String> values = new ArrayList<>();
			// Splitting with -1 keeps empty pieces, so the commas survive; an empty piece is
			// skipped because new File("config", "") would name the existing config directory;
			// e.g. "x.pbd,foo" with config/x.pbd present becomes the absolute path of
			// config/x.pbd, then ",foo".
			for (String value : profile.getProperty(key).split(",", -1))
				values.add(!value.isEmpty() && new File("config", value).exists() ? new File("config", value).getAbsolutePath() : value);
			profile.setProperty(key, String.join(",", values));
		}
		// These two are set after the path pass, so they always point into folder.
		profile.setProperty("introscope.agent.enterprisemanager.metricsFile", new File(folder, "metrics.txt").getPath());
		profile.setProperty("introscope.autoprobe.logfile", new File(folder, "autoprobe.log").getPath());
		for (String setting : settings)
			profile.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		File copy = new File(folder, name);
		try (Writer out = Files.newBufferedWriter(copy.toPath()))
		{
			profile.store(out, null);
		}
		return copy;
	}

	/** The lines of the Enterprise Manager stand-in's file in folder, none if it was not written. */
	public static List<String> metrics(File folder) throws IOException
	{
		File metrics = new File(folder, "metrics.txt");
		// Returns an empty list when the file does not exist.
		return metrics.exists() ? Files.readAllLines(metrics.toPath()) : List.<String>of();
	}
}
