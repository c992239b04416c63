/*
 * Feeds SQL text to the StatementNormalizer program through stdin and compares the lines it
 * prints. This runs once plainly and once under the agent with a normalizer profile. A third test
 * runs the OrderDatabase class after ProbeBuilder has instrumented it. normalize is the shared
 * launcher: it builds the java command, writes every statement and closes stdin so the program
 * sees end of input. It then reads all of stdout and requires exit 0.
 */
package com.dorratra.introscope.agent.sqlagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.agent.AgentRun;
import com.dorratra.introscope.probebuilder.ProbeBuilderTest;

/**
 * StatementNormalizer run as its users run it, alone and under the agent with the regex plugin, and
 * the JDBC host program on H2, instrumented with config/sqlagent.pbd, under the agent.
 */
public class SqlAgentTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private List<String> normalize(List<String> jvmOptions, String... statements) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(jvmOptions);
		// The normalizer is loaded from the agent jar rather than from the test classpath.
		command.addAll(List.of("-cp", AgentRun.agentJar().getPath(), StatementNormalizer.class.getName()));
		// Stderr goes to the test's own console, so only the banner and the normalized lines come
		// back.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (OutputStream in = process.getOutputStream())
		{
			// Statements go one per line, with a final newline so the last one is complete;
			// closing the stream at the end of try signals end of input.
			in.write((String.join("\n", statements) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		assertEquals(0, process.waitFor());
		return lines;
	}

	@Test
	public void normalizerReplacesLiteralsElidesLongValueListsAndNamesNoSavepoint() throws Exception
	{
		// Traced: 42 and 'O''Brien' (the doubled quote stays inside the literal) become ?, while
		// -1.5e3 keeps its sign as -?. The four-value IN list becomes two ? and "...", but the
		// two-value list stays whole. The savepoint name and :d become ?, and "; -- done" becomes
		// " _ _".
		List<String> lines = normalize(List.of(), "select * from orders where id = 42 and name = 'O''Brien' and total <= -1.5e3",
				"SELECT id FROM t WHERE a IN (1, 2, 3, 4) OR b IN (5, 6)", "SAVEPOINT before_update",
				"UPDATE t SET c = ? WHERE d = :d; -- done");
		// The first line is the program's banner, not a statement.
		assertEquals(lines.toString(), List.of("Normalizing text from stdin, one line at a time:",
				"select * from orders where id = ? and name = ? and total <= -?", "SELECT id FROM t WHERE a IN (?, ?, ...) OR b IN (?, ?)",
				"SAVEPOINT ?", "UPDATE t SET c = ? WHERE d = ? _ _"), lines);
	}

	@Test
	public void underTheAgentTheRegexPluginRewritesWhatItMatches() throws Exception
	{
		File profile = AgentRun.profile(fFolder.getRoot(), "sqlnormalizer.properties");
		// The agent gets the profile path as its option string after "=".
		List<String> lines = normalize(List.of("-javaagent:" + AgentRun.agentJar() + "=" + profile),
				"SELECT * FROM sales_2024 s JOIN sales_2025 t ON s.id = t.id WHERE s.amount > 100", "SELECT 1 FROM dual");
		// The regex plugin turns the four-digit suffixes of both table names into YYYY, while the
		// literal 100 still becomes ?.
		assertTrue(lines.toString(), lines.contains("SELECT * FROM sales_YYYY s JOIN sales_YYYY t ON s.id = t.id WHERE s.amount > ?"));
		// Only the start of the second statement's result is checked.
		assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("SELECT ? FROM dual")));
	}

	@Test
	public void jdbcProgramOnH2LeavesItsConnectionCount() throws Exception
	{
		// OrderDatabase's classes are placed in a folder for ProbeBuilder; result[0] is its exit
		// code and result[1] is shown if that code is not 0.
		File host = ProbeBuilderTest.hostClasses(fFolder.newFolder("host"), standin.sql.OrderDatabase.class);
		File instrumented = new File(fFolder.getRoot(), "instrumented");
		Object[] result = ProbeBuilderTest.run("-pbd", new File("config/sqlagent.pbd").getAbsolutePath(), "-srcdir", host.getPath(),
				"-destdir", instrumented.getPath());
		assertEquals(result[1].toString(), 0, result[0]);
		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties");

		// The instrumented folder comes first on the classpath, so its classes load in place of
		// the uninstrumented ones.
		Process process = AgentRun.java(fFolder.getRoot(), profile, instrumented + File.pathSeparator + System.getProperty("java.class.path"),
				"standin.sql.OrderDatabase", "12").inheritIO().start();
		assertEquals(0, process.waitFor());
		List<String> lines = AgentRun.metrics(fFolder.getRoot());
		assertTrue(lines.toString(), lines.contains("Backends|Orders Database:Connection Count = 2"));
	}
}
