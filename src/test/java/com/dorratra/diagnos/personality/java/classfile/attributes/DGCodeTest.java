package com.dorratra.diagnos.personality.java.classfile.attributes;

import static org.junit.Assert.assertEquals;

import com.dorratra.diagnos.cmp.directives.DGInstrumentConstants;
import com.dorratra.diagnos.cmp.tracer.DGAggregateAllParameterMethodTracer;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.TracerUtilities;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGRuntimeInitCode;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateAllParameterMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateConstructorMethodTracerInstance;
import com.dorratra.diagnos.personality.java.tracer.DGAggregateMethodTracerInstance;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.util.classfile.java.ClassName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Rewrites a --release 7 class with tracers, hooks and the startup call, then runs it in a child
 * JVM whose entry-point class records every call the rewritten code makes.
 */
public class DGCodeTest
{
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
			"    log(\"loadp \" + c + \" \" + m + \" \" + d + \" \" + (self != null) + \" \" + p); return new Entry(m);",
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

	private static final String kParameter = ",q.Factory,p";

	private static DGMethod method(DGClass dgClass, String name)
	{
		for (Iterator it = dgClass.getAllDeclaredMethods(); it.hasNext();)
		{
			DGMethod m = (DGMethod) it.next();
			if (m.getName().equals(name))
				return m;
		}
		throw new AssertionError(name);
	}

	private static void rewrite(File classFile, DGClass dgClass) throws Exception
	{
		try (OutputStream out = new FileOutputStream(classFile))
		{
			dgClass.write(out);
		}
	}

	@Test
	public void rewrittenClassReportsEveryCallInOrder() throws Exception
	{
		Path dir = Files.createTempDirectory("dgcode");
		String[] names = { "Host", "Main", "Entry" };
		String[] sources = { kHost, kMain, kEntry };
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			paths[i] = dir.resolve(names[i] + ".java").toString();
			Files.write(dir.resolve(names[i] + ".java"), sources[i].getBytes(StandardCharsets.UTF_8));
		}
		String traceSources = "src/main/java/com/dorratra/introscope/agent/trace/";
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-g", "--release", "7",
				"-d", dir.toString(), traceSources + "IMethodTracer.java", traceSources + "IParameterizedMethodTracer.java",
				paths[0], paths[1], paths[2]));

		ClassName entry = ClassName.getClassName("q/Entry");
		DGAggregateMethodTracer plain = new DGAggregateMethodTracer()
		{
			public String getTracerParameter()
			{
				return kParameter;
			}
		};
		DGAggregateAllParameterMethodTracer parameterized = new DGAggregateAllParameterMethodTracer()
		{
			public String getTracerParameter()
			{
				return kParameter;
			}
		};

		File hostFile = dir.resolve("q/Host.class").toFile();
		DGClass host = new DGClass(new ByteArrayInputStream(Files.readAllBytes(hostFile.toPath())));
		int cpiThrown = host.getConstantPool().addMethodReferenceIfNecessary("q/Entry",
				DGInstrumentConstants.ins_methodNames[0], DGInstrumentConstants.ins_methodSignatures[0]);
		int cpiCaught = host.getConstantPool().addMethodReferenceIfNecessary("q/Entry",
				DGInstrumentConstants.ins_methodNames[1], DGInstrumentConstants.ins_methodSignatures[1]);
		// every jump of find is widened first, so the widened forms run too
		method(host, "find").widenJumpOffsets(1);
		method(host, "find").addInstrumentation("q/Host", cpiThrown, 0);
		method(host, "parse").addInstrumentation("q/Host", cpiCaught, 1);
		new DGAggregateConstructorMethodTracerInstance(plain, method(host, "<init>"), entry).mutate();
		new DGAggregateMethodTracerInstance(plain, method(host, "find"), entry).mutate();
		new DGAggregateAllParameterMethodTracerInstance(parameterized, method(host, "scale"), entry).mutate();
		rewrite(hostFile, host);

		File mainFile = dir.resolve("q/Main.class").toFile();
		DGClass main = new DGClass(new ByteArrayInputStream(Files.readAllBytes(mainFile.toPath())));
		new DGRuntimeInitCode().insertApplicationInitializer(main, method(main, "main"), main.getConstantPool(), "q/Entry");
		rewrite(mainFile, main);

		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote", "-cp", dir.toString(), "q.Main")
				.redirectErrorStream(true).start();
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, child.waitFor());

		int initHash = TracerUtilities.calculateProbeHashCode("q.Host", "<init>", "(I)V", kParameter);
		int findHash = TracerUtilities.calculateProbeHashCode("q.Host", "find", "([II)I", kParameter);
		String expected = String.join("\n",
				"init q.Main",
				"load " + initHash + " q.Host <init> (I)V false " + kParameter,
				"<init> start",
				"<init> object q.Host",
				"<init> finish",
				"load " + findHash + " q.Host find ([II)I true " + kParameter,
				"find start",
				"find finish",
				"find=101",
				"load " + findHash + " q.Host find ([II)I true " + kParameter,
				"find start",
				"thrown negative q/Host find",
				"find finish",
				"caller got negative",
				"loadp q.Host scale (JLjava/lang/String;D)J true " + kParameter,
				"scale param 0 3",
				"scale param 1 ab",
				"scale param 2 1.5",
				"scale start",
				"scale return 50",
				"scale finish",
				"scale=50",
				"loadp q.Host scale (JLjava/lang/String;D)J true " + kParameter,
				"scale param 0 1",
				"scale param 1 xyzw",
				"scale param 2 -1.0",
				"scale start",
				"scale exception f",
				"scale finish",
				"caller got f",
				"caught java.lang.NumberFormatException q/Host parse",
				"parse=-1",
				"");
		assertEquals(expected, output);
	}
}
