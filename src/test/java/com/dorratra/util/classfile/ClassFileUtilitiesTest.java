/*
 * Checks the index helpers of NameUtilities and the loose matching in ClassFileUtilities. Names
 * may carry a container prefix in brackets, which filterForClasses strips.
 */
package com.dorratra.util.classfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import org.junit.Test;

public class ClassFileUtilitiesTest
{
	@Test
	public void containerAndPackageBoundaries()
	{
		// In "[lib]a/b/C" the ']' is at index 4 and the last '/' is at index 8. A leading '[' that
		// starts an array descriptor is not a container, so the result is -1.
		assertEquals(4, NameUtilities.findContainerEndIndex("[lib]a/b/C"));
		assertEquals(-1, NameUtilities.findContainerEndIndex("[Ljava/lang/String;"));
		assertEquals(8, NameUtilities.findPackageEndIndex("[lib]a/b/C"));
		// With no '/' after the container, or none at all, there is no package end, so the result
		// is -1.
		assertEquals(-1, NameUtilities.findPackageEndIndex("[lib]C"));
		assertEquals(-1, NameUtilities.findPackageEndIndex("C"));
		assertEquals("a/b/C", ClassFileUtilities.filterForClasses("[lib]a/b/C"));
		assertEquals("a/b/C", ClassFileUtilities.filterForClasses("a/b/C"));
	}

	@Test
	public void methodPatternWithoutSignatureMatchesEveryOverload() throws Exception
	{
		IMethodName candidate = MethodName.getMethodName("run(I)V");
		// A pattern without a descriptor matches every overload. A pattern with a descriptor needs
		// the same descriptor, and the name must match whole, so "runs" fails.
		assertTrue(ClassFileUtilities.looselyMatches(MethodName.getMethodName("run"), candidate));
		assertTrue(ClassFileUtilities.looselyMatches(MethodName.getMethodName("run(I)V"), candidate));
		assertFalse(ClassFileUtilities.looselyMatches(MethodName.getMethodName("run()V"), candidate));
		assertFalse(ClassFileUtilities.looselyMatches(MethodName.getMethodName("runs"), candidate));
	}

	@Test
	public void classPatternDoesNotMatchANestedClass() throws Exception
	{
		// The class pattern a.b.C does not reach its nested class C$D.
		assertFalse(ClassFileUtilities.looselyMatches(ClassName.getClassName("a.b.C"), ClassName.getClassName("a.b.C$D")));
	}
}
