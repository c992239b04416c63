/*
 * Turns two release-7 classes into instrumented ones and runs them. The settings come from the
 * required directives plus kDirectives. Each class file is overwritten in place by the
 * personality's class compiler. Settings are built separately per class because the jump-widening
 * threshold is taken from a system property while the builder is being constructed. The child
 * JVM's printed output and the metrics file are then checked against values traced from kMain.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.JavaPersonality;
import com.dorratra.introscope.agent.AgentRun;
import com.dorratra.introscope.probebuilder.InternalDirectivesLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rewrites --release 7 classes through JavaPersonality, the required directives and the settings
 * of a small .pbd, then runs them in a child JVM without -javaagent: the rewritten entry point
 * starts the agent from the shipped profile through AgentShim, and the blame points the rewritten
 * methods call leave their metrics with the Enterprise Manager stand-in.
 */
public class DGCodeTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	/**
	 * Only the constructor, find and scale are traced; parse stays untraced. scale uses the
	 * variant that also passes parameters to the tracer.
	 */
	private static final String kDirectives = String.join("\n",
			"SetFlag: HostTracing",
			"TurnOn: HostTracing",
			"IdentifyClassAs: q.Host HostTracing",
			"SetTracerClassMapping: BlamePointTracer com.dorratra.introscope.agent.trace.BlamePointTracer "
					+ "com.dorratra.introscope.probebuilder.validate.ResourceNameValidator",
			"InstrumentPoint: AgentInitialization",
			"TraceOneMethodIfFlagged: HostTracing <init> BlamePointTracer Host|New",
			"TraceOneMethodIfFlagged: HostTracing find BlamePointTracer Host|Find",
			"TraceOneMethodWithParametersIfFlagged: HostTracing scale BlamePointTracer Host|Scale",
			"");

	/**
	 * find and scale leave by an early return, a normal return and a throw, and scale's switch has
	 * returns inside its cases; every exit path must still finish the tracer.
	 */
	private static final String kHost = String.join("\n",
			"package q;",
			"public class Host {",
			"  private final int fSeen;",
			"  public Host(int seen) { fSeen = seen; }",
			"  public int find(int[] values, int wanted) {",
			"    for (int i = 0; i < values.length; i++) { if (values[i] == wanted) return i + fSeen; }",
			"    if (wanted < 0) throw new IllegalArgumentException(\"negative\");",
			"    return -1;",
			"  }",
			"  public long scale(long base, String label, double f) {",
			"    switch (label.length()) { case 0: return 0; case 1: base++; break; case 2: base += 2; break; case 3: return -3; }",
			"    if (f < 0) throw new IllegalStateException(\"f\");",
			"    return base * 10;",
			"  }",
			"  public static int parse(String s) {",
			"    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }",
			"  }",
			"}");

	/**
	 * Traced: find([4,5,6],5) returns index 1 plus 100, giving 101; find of an empty array with -1
	 * throws "negative"; scale(3,"ab",1.5) hits case 2, giving 5 and then 50; "xyzw" matches no
	 * case and f<0 throws "f"; parse("x") returns -1.
	 */
	private static final String kMain = String.join("\n",
			"package q;",
			"public class Main {",
			"  public static void main(String[] args) {",
			"    Host h = new Host(100);",
			"    System.out.println(\"find=\" + h.find(new int[] {4, 5, 6}, 5));",
			"    try { h.find(new int[0], -1); } catch (IllegalArgumentException e) { System.out.println(\"caller got \" + e.getMessage()); }",
			"    System.out.println(\"scale=\" + h.scale(3L, \"ab\", 1.5));",
			"    try { h.scale(1L, \"xyzw\", -1.0); } catch (IllegalStateException e) { System.out.println(\"caller got \" + e.getMessage()); }",
			"    System.out.println(\"parse=\" + Host.parse(\"x\"));",
			"  }",
			"}");

	/**
	 * Settings as the program builds them from a directives file; a widening threshold is passed
	 * through the system property that the settings builder reads.
	 */
	private static DGCompilerSettings settings(String pbd, String widenThreshold) throws Exception
	{
		ICompilerPersonality personality = JavaPersonality.getJavaPersonality();
		IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("test");
		IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, DGCodeTest.class.getClassLoader(),
				new String[] { "com.dorratra.diagnos.properties.DiagnosStrings" });
		ICompilerLog log = new NullCompilerLog();
		DirectivesFileList list = new DirectivesFileList(feedback, log, localizer, personality);
		// The loader's required directives go in first, then the test's file.
		list.add(InternalDirectivesLoader.loadRequiredDirectives(personality));
		list.add(pbd);
		CompilerSettingsBuilder builder;
		// The property is set only around the builder's construction and cleared in finally, so a
		// threshold meant for Host cannot leak into Main's settings call or into other tests.
		if (widenThreshold != null)
			System.setProperty(CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty, widenThreshold);
		try
		{
			builder = new CompilerSettingsBuilder(feedback, log, localizer, personality);
		}
		finally
		{
			System.clearProperty(CompilerSettingsBuilder.kUnsignedOffsetForJumpWideningSystemProperty);
		}
		// The directives must be applied before generateSettings, which reads the builder's
		// accumulated state.
		list.applyToSettings(builder, log);
		return builder.generateSettings(log);
	}

	private static void rewrite(Path dir, String className, DGCompilerSettings settings) throws Exception
	{
		// A binary name such as q.Host maps to q/Host.class; the file is overwritten so the child
		// JVM's class path holds only the rewritten version.
		Path classFile = dir.resolve(className.replace('.', '/') + ".class");
		byte[] rewritten = JavaPersonality.getJavaPersonality().newClassCompiler(settings, new NullCompilerLog())
				.compileOneClass(className, Files.readAllBytes(classFile));
		Files.write(classFile, rewritten);
	}

	@Test
	public void rewrittenClassesStartTheAgentAndReachTheirTracers() throws Exception
	{
		Path dir = fFolder.newFolder("classes").toPath();
		String[] names = { "Host", "Main" };
		String[] sources = { kHost, kMain };
		// The two trailing null slots, at index 6 and 7, are filled below with the source paths.
		String[] arguments = { "-nowarn", "-g", "--release", "7", "-d", dir.toString(), null, null };
		for (int i = 0; i < names.length; i++)
		{
			Path source = dir.resolve(names[i] + ".java");
			Files.write(source, sources[i].getBytes(StandardCharsets.UTF_8));
			arguments[6 + i] = source.toString();
		}
		// Both sources go in one compiler run because Main refers to Host.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments));
		Path pbd = dir.resolve("host.pbd");
		Files.write(pbd, kDirectives.getBytes(StandardCharsets.UTF_8));

		// Host has every jump widened before it is instrumented; Main keeps its short jumps.
		rewrite(dir, "q.Host", settings(pbd.toString(), "1"));
		rewrite(dir, "q.Main", settings(pbd.toString(), null));

		// The profile copy sends the metrics file into the temporary root, where AgentRun.metrics
		// reads it after the run.
		File profile = AgentRun.profile(fFolder.getRoot(), "agent.properties");
		// Same verifier flags as AgentRun.java but no -javaagent: the agent jar is only on the
		// class path, so any agent activity comes from the rewritten code.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote", "-Dintroscope.agentProfile=" + profile,
				"-cp", dir + File.pathSeparator + AgentRun.agentJar(), "q.Main")
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child; stderr is
		// merged in, so a failure shows up in the assertion message.
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, child.waitFor());
		assertTrue(output, output.contains("find=101\ncaller got negative\nscale=50\ncaller got f\nparse=-1\n"));

		List<String> metrics = AgentRun.metrics(fFolder.getRoot());
		// The constructor runs once, find and scale twice each, counting the calls that threw.
		// Concurrent Invocations of 0 shows every entry was finished, and scale's thrown
		// IllegalStateException gives its one error.
		assertTrue(metrics.toString(), metrics.contains("Host|New:Responses Per Interval = 1"));
		for (String component : new String[] { "Host|Find", "Host|Scale" })
		{
			assertTrue(metrics.toString(), metrics.contains(component + ":Responses Per Interval = 2"));
			assertTrue(metrics.toString(), metrics.contains(component + ":Concurrent Invocations = 0"));
		}
		assertTrue(metrics.toString(), metrics.contains("Host|Scale:Errors Per Interval = 1"));
	}
}
