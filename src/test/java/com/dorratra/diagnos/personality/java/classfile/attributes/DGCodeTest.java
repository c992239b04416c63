package com.dorratra.diagnos.personality.java.classfile.attributes;

import static org.junit.Assert.assertEquals;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DirectivesFileList;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.diagnos.personality.java.JavaPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rewrites --release 7 classes through JavaPersonality and the settings of a small .pbd, then runs
 * them in a child JVM whose entry-point class records every call the rewritten code makes.
 */
public class DGCodeTest
{
	/** Named by the .pbd's SetTracerClassMapping:; a trace directive must give the tracer a name. */
	public static final class NamedTracerValidator implements IMethodTracerValidator
	{
		public void IMethodTracerValidator_validateParameters(AttributeListing parameters) throws ValidationException
		{
			if (parameters.get("name") == null)
				throw new ValidationException(new SimpleLocalizableMessage("no name"));
		}
	}

	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private static final String kDirectives = String.join("\n",
			"SetFlag: HostTracing",
			"TurnOn: HostTracing",
			"IdentifyClassAs: q.Host HostTracing",
			"SetTracerClassMapping: HostTracer q.Factory " + NamedTracerValidator.class.getName(),
			"InstrumentTraceClass: q.Entry",
			"InstrumentPoint: AgentInitialization",
			"InstrumentPoint: ThrowException",
			"InstrumentPoint: CatchException",
			"TraceOneMethodIfFlagged: HostTracing <init> HostTracer Host|New",
			"TraceOneMethodIfFlagged: HostTracing find HostTracer Host|Find",
			"TraceOneMethodWithParametersIfFlagged: HostTracing scale HostTracer Host|Scale",
			"");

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

	private static final String kMain = String.join("\n",
			"package q;",
			"public class Main {",
			"  public static void main(String[] args) {",
			"    Host h = new Host(100);",
			"    Entry.log(\"find=\" + h.find(new int[] {4, 5, 6}, 5));",
			"    try { h.find(new int[0], -1); } catch (IllegalArgumentException e) { Entry.log(\"caller got \" + e.getMessage()); }",
			"    Entry.log(\"scale=\" + h.scale(3L, \"ab\", 1.5));",
			"    try { h.scale(1L, \"xyzw\", -1.0); } catch (IllegalStateException e) { Entry.log(\"caller got \" + e.getMessage()); }",
			"    Entry.log(\"parse=\" + Host.parse(\"x\"));",
			"  }",
			"}");

	private static final String kEntry = String.join("\n",
			"package q;",
			"import com.dorratra.introscope.agent.trace.*;",
			"public class Entry implements IParameterizedMethodTracer {",
			"  static void log(String s) { System.out.println(s); }",
			"  private final String fName; Entry(String name) { fName = name; }",
			"  public static IMethodTracer ProbeBuilderEntryPoint_loadTracer(int hash, String c, String m, String d, Object self, String p) {",
			"    log(\"load \" + hash + \" \" + c + \" \" + m + \" \" + d + \" \" + (self != null) + \" \" + p);",
			"    Entry e = new Entry(m); e.IMethodTracer_startTrace(); return e;",
			"  }",
			"  public static IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(int hash, String c, String m, String d, Object self, String p) {",
			"    log(\"loadp \" + hash + \" \" + c + \" \" + m + \" \" + d + \" \" + (self != null) + \" \" + p); return new Entry(m);",
			"  }",
			"  public static void ProbeBuilderEntryPoint_initializeAgentShim(String s) { log(\"init \" + s); }",
			"  public static void ProbeBuilderEntryPoint_noticeThrownException(Throwable t, String c, String m) { log(\"thrown \" + t.getMessage() + \" \" + c + \" \" + m); }",
			"  public static void ProbeBuilderEntryPoint_noticeCaughtException(Throwable t, String c, String m) { log(\"caught \" + t.getClass().getName() + \" \" + c + \" \" + m); }",
			"  public void IMethodTracer_startTrace() { log(fName + \" start\"); }",
			"  public void IMethodTracer_finishTrace() { log(fName + \" finish\"); }",
			"  public void IMethodTracer_setInvocationObject(Object o) { log(fName + \" object \" + o.getClass().getName()); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, boolean v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, byte v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, char v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, short v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, int v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, long v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, float v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, double v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setParameter(int i, Object v) { log(fName + \" param \" + i + \" \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(boolean v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(byte v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(char v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(short v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(int v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(long v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(float v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(double v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setReturnValue(Object v) { log(fName + \" return \" + v); }",
			"  public void IParameterizedMethodTracer_setThrownException(Object t) { log(fName + \" exception \" + ((Throwable) t).getMessage()); }",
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
		list.add(pbd);
		CompilerSettingsBuilder builder;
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
		list.applyToSettings(builder, log);
		return builder.generateSettings(log);
	}

	private static void rewrite(Path dir, String className, DGCompilerSettings settings) throws Exception
	{
		Path classFile = dir.resolve(className.replace('.', '/') + ".class");
		byte[] rewritten = JavaPersonality.getJavaPersonality().newClassCompiler(settings, new NullCompilerLog())
				.compileOneClass(className, Files.readAllBytes(classFile));
		Files.write(classFile, rewritten);
	}

	@Test
	public void rewrittenClassReportsEveryCallInOrder() throws Exception
	{
		Path dir = fFolder.getRoot().toPath();
		String[] names = { "Host", "Main", "Entry" };
		String[] sources = { kHost, kMain, kEntry };
		String[] arguments = { "-nowarn", "-g", "--release", "7", "-cp", System.getProperty("java.class.path"), "-d",
				dir.toString(), null, null, null };
		for (int i = 0; i < names.length; i++)
		{
			Path source = dir.resolve(names[i] + ".java");
			Files.write(source, sources[i].getBytes(StandardCharsets.UTF_8));
			arguments[8 + i] = source.toString();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments));
		Path pbd = dir.resolve("host.pbd");
		Files.write(pbd, kDirectives.getBytes(StandardCharsets.UTF_8));

		// Host has every jump widened before it is instrumented; Main keeps its short jumps.
		rewrite(dir, "q.Host", settings(pbd.toString(), "1"));
		rewrite(dir, "q.Main", settings(pbd.toString(), null));

		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
				"-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), "q.Main")
				.redirectErrorStream(true).start();
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, child.waitFor());

		String newParameter = ",q.Factory,name=Host|New";
		String findParameter = ",q.Factory,name=Host|Find";
		String scaleParameter = ",q.Factory,name=Host|Scale";
		int initHash = TracerUtilities.calculateProbeHashCode("q.Host", "<init>", "(I)V", newParameter);
		int findHash = TracerUtilities.calculateProbeHashCode("q.Host", "find", "([II)I", findParameter);
		int scaleHash = TracerUtilities.calculateProbeHashCode("q.Host", "scale", "(JLjava/lang/String;D)J", scaleParameter);
		String expected = String.join("\n",
				"init q.Main",
				"load " + initHash + " q.Host <init> (I)V false " + newParameter,
				"<init> start",
				"<init> object q.Host",
				"<init> finish",
				"load " + findHash + " q.Host find ([II)I true " + findParameter,
				"find start",
				"find finish",
				"find=101",
				"load " + findHash + " q.Host find ([II)I true " + findParameter,
				"find start",
				"thrown negative q/Host find",
				"find finish",
				"caught java.lang.IllegalArgumentException q/Main main",
				"caller got negative",
				"loadp " + scaleHash + " q.Host scale (JLjava/lang/String;D)J true " + scaleParameter,
				"scale param 0 3",
				"scale param 1 ab",
				"scale param 2 1.5",
				"scale start",
				"scale return 50",
				"scale finish",
				"scale=50",
				"loadp " + scaleHash + " q.Host scale (JLjava/lang/String;D)J true " + scaleParameter,
				"scale param 0 1",
				"scale param 1 xyzw",
				"scale param 2 -1.0",
				"scale start",
				"thrown f q/Host scale",
				"scale exception f",
				"scale finish",
				"caught java.lang.IllegalStateException q/Main main",
				"caller got f",
				"caught java.lang.NumberFormatException q/Host parse",
				"parse=-1",
				"");
		assertEquals(expected, output);
	}
}
