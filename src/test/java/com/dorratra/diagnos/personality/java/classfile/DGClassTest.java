/*
 * Compiles a small annotated source with the platform compiler, then checks that DGClass reads
 * each resulting class file and writes it back unchanged. The source packs annotations with
 * defaults and arrays, a parameter annotation, two switch shapes, try/catch/finally, an inner
 * class and constant fields into one compilation unit. Class files built for release 7 must
 * round-trip. Release 8 output must be refused with DGInvalidVersionException.
 */
package com.dorratra.diagnos.personality.java.classfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.diagnos.cmp.classfile.DGInvalidVersionException;
import com.dorratra.util.classfile.java.ClassName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class DGClassTest
{
	/**
	 * The two switches use dense cases (1, 2, 7) and sparse cases (100, 5000), so both switch
	 * instruction forms can appear; the inner class adds a third class file next to Sample and
	 * Mark.
	 */
	private static final String kSource = String.join("\n",
			"package p;",
			"import java.lang.annotation.*;",
			"@Retention(RetentionPolicy.RUNTIME) @interface Mark { String value() default \"x\"; int[] n() default {1, 2}; }",
			"@Mark(\"c\") public class Sample implements Runnable, java.io.Serializable {",
			"  private final long fStart; private double fRate = 2.5; static final String kName = \"s\";",
			"  public Sample(long start) { fStart = start; }",
			"  public void run() { new Inner().go(); }",
			"  @Mark(value = \"m\", n = {3}) int pick(int k, @Mark String s) {",
			"    switch (k) { case 1: return 10; case 2: return 20; case 7: return 70; default: break; }",
			"    switch (k) { case 100: return 1; case 5000: return 2; }",
			"    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; } finally { fRate++; }",
			"  }",
			"  class Inner { void go() { fRate += fStart; } }",
			"}");

	private static List<byte[]> compile(String release) throws Exception
	{
		Path dir = Files.createTempDirectory("dgclass");
		Path source = dir.resolve("Sample.java");
		Files.write(source, kSource.getBytes(StandardCharsets.UTF_8));
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// -g adds the debug attributes, so they must survive the round trip too; --release fixes
		// the class file version the tests depend on, and a return code of 0 means compilation
		// succeeded.
		int rc = compiler.run(null, null, null, "-nowarn", "-g", "--release", release, "-d", dir.toString(), source.toString());
		assertEquals(0, rc);
		List<byte[]> classes = new ArrayList<>();
		// The package directory holds Sample, Mark and Sample$Inner in no defined order; that is
		// why the loop below checks the name to find Sample.
		File[] files = dir.resolve("p").toFile().listFiles();
		for (File f : files)
			classes.add(Files.readAllBytes(f.toPath()));
		return classes;
	}

	@Test
	public void release7ClassesAreWrittenBackByteIdentical() throws Exception
	{
		List<byte[]> classes = compile("7");
		assertEquals(3, classes.size());
		for (byte[] original : classes)
		{
			DGClass dgClass = new DGClass(new ByteArrayInputStream(original));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			dgClass.write(out);
			// Byte equality means the constant pool, attributes and code are written back exactly
			// as they were read.
			assertArrayEquals(original, out.toByteArray());
			// The name string compared here has no package, so plain "Sample" matches p.Sample.
			if (dgClass.getClassName().getNameString().equals("Sample"))
			{
				assertTrue(dgClass.containsAnnotation(ClassName.getClassName("p.Mark")));
				assertTrue(dgClass.inheritsDirectlyFromInterface(ClassName.getClassName("java.lang.Runnable")));
			}
		}
	}

	@Test(expected = DGInvalidVersionException.class)
	public void release8ClassIsRefused() throws Exception
	{
		// Whichever file is listed first will do, since all three are compiled for the same
		// release.
		new DGClass(new ByteArrayInputStream(compile("8").get(0)));
	}
}
