/*
 * Exercises JavaClassSchemaPolicy and the ClassName and MethodName factories on the shared policy
 * instance fPolicy. The tests cover class names given in dotted or slashed form, array
 * descriptors, method descriptors split into parameter and return slots, and method names with or
 * without descriptors. They also cover fully qualified members, and package names and prefixes in
 * internal form. Malformed input fails with its own exception type.
 */
package com.dorratra.util.classfile.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;

import org.junit.Test;

public class JavaClassSchemaPolicyTest
{
	private final IClassSchemaPolicy fPolicy = JavaClassSchemaPolicy.getJavaClassSchemaPolicy();

	@Test
	public void classNamesReadDottedOrInternal() throws Exception
	{
		IClassName dotted = ClassName.getClassName("a.b.Outer$Inner");
		IClassName internal = ClassName.getClassName("a/b/Outer$Inner");
		// Both spellings give equal names: the internal form uses '/', the reflection form uses
		// '.', and '$' stays part of the simple name.
		assertEquals(dotted, internal);
		assertEquals("a.b.Outer$Inner", internal.getReflectionFriendlyQualifiedNameString());
		assertEquals("a/b/Outer$Inner", dotted.getPackageAndNameString());
		// With no container, the container-and-package string equals the package-and-name string.
		assertEquals("a/b/Outer$Inner", dotted.getContainerAndPackageAndNameString());
		assertEquals("Outer$Inner", dotted.getNameString());
		// A name without a package is its own simple name.
		assertEquals("Main", ClassName.getClassName("Main").getNameString());
	}

	@Test
	public void arrayClassesAreNamedByDescriptor() throws Exception
	{
		IClassName array = ClassName.getClassName("[[Ljava.lang.String;");
		// Array names keep descriptor form with slashes, while the reflection form matches
		// Class.getName, as in "[[Ljava.lang.String;". A primitive array such as "[I" is
		// unchanged.
		assertEquals("[[Ljava/lang/String;", array.getPackageAndNameString());
		assertEquals(String[][].class.getName(), array.getReflectionFriendlyQualifiedNameString());
		assertEquals("[I", ClassName.getClassName(int[].class.getName()).getPackageAndNameString());
	}

	@Test
	public void badClassNamesAreRejected()
	{
		try
		{
			// An empty segment between dots is rejected.
			ClassName.getClassName("a..B");
			fail();
		}
		catch (InvalidClassNameException expected)
		{
		}
	}

	@Test
	public void methodDescriptorsGiveParametersAndReturnSlot() throws Exception
	{
		// The descriptor "(I[JLjava/lang/Object;)V" splits into an int, a long array and an
		// Object, so index 1 is "[J", index 2 is exactly Object, and V is a void return.
		IMethodSignature signature = fPolicy.getMethodSignature("(I[JLjava/lang/Object;)V");
		assertEquals(3, signature.getParameterCount());
		assertEquals("[J", signature.getParameterSignatureByIndex(1).getSignatureString());
		assertTrue(signature.getParameterSignatureByIndex(2).isExactlyObject());
		assertFalse(signature.getParameterSignatureByIndex(0).isExactlyObject());
		assertTrue(signature.getReturnSlotSignature().isVoid());

		ClassFileFieldDescriptor returnType = new ClassFileMethodDescriptor("()[Ljava/lang/String;").getReturnType();
		assertFalse(returnType.isVoid());
		// An array of String counts as a reference but not as exactly Object.
		assertTrue(returnType.isAnyReference());
		assertFalse(returnType.isExactlyObject());
		// J is a signed 64-bit slot.
		assertTrue(new ClassFileMethodDescriptor("()J").getReturnType().isSInt64());
		assertEquals(0, fPolicy.getMethodSignature("()Z").getParameterCount());
	}

	@Test
	public void badMethodDescriptorsAreRejected() throws Exception
	{
		try
		{
			// The class name lacks its closing ';', so the descriptor is invalid.
			fPolicy.getMethodSignature("(Ljava/lang/String)V");
			fail();
		}
		catch (InvalidMethodDescriptorException expected)
		{
		}
	}

	@Test
	public void methodNamesWithAndWithoutDescriptor() throws Exception
	{
		IMethodName bare = fPolicy.getMethodName("run");
		// A bare name has a null signature, and its name-and-signature string is just the name.
		assertNull(bare.getSignature());
		assertEquals("run", bare.getNameAndSignatureString());
		// The constructor name "<init>" is accepted with a descriptor, and toString gives the name
		// followed by the descriptor.
		IMethodName constructor = fPolicy.getMethodNameWithDescriptor("<init>(Ljava/lang/String;)V");
		assertEquals("<init>", constructor.getNameString());
		assertEquals(1, constructor.getSignature().getParameterCount());
		assertEquals("<init>(Ljava/lang/String;)V", constructor.toString());
		try
		{
			// A leading digit makes the name invalid even though a descriptor follows.
			fPolicy.getMethodName("1run()V");
			fail();
		}
		catch (InvalidMethodNameException expected)
		{
		}
		try
		{
			// This factory requires a descriptor, so a bare name fails as an invalid descriptor.
			fPolicy.getMethodNameWithDescriptor("run");
			fail();
		}
		catch (InvalidMethodDescriptorException expected)
		{
		}
	}

	@Test
	public void reflectedMethodsGetTheirDescriptor() throws Exception
	{
		// With true, the descriptor is built from the reflected types: boolean Z, int I, String
		// Ljava/lang/String;, returning Z. With false, there is no signature.
		IMethodName name = MethodName.getMethodName(
			String.class.getMethod("regionMatches", boolean.class, int.class, String.class, int.class, int.class), true);
		assertEquals("regionMatches(ZILjava/lang/String;II)Z", name.getNameAndSignatureString());
		assertEquals("getClass()Ljava/lang/Class;", MethodName.getMethodName(Object.class.getMethod("getClass"), true).toString());
		assertNull(MethodName.getMethodName(Object.class.getMethod("wait", long.class), false).getSignature());
	}

	@Test
	public void fullyQualifiedMembersSplitAtTheLastDot() throws Exception
	{
		// The descriptor holds slashes but no dots, so the last dot falls just before "run" and
		// the class is a.b.C$D.
		FullyQualifiedMethodName method = fPolicy.getFullyQualifiedMethodNameWithDescriptor("a.b.C$D.run(Ljava/lang/Object;)V");
		assertEquals("a/b/C$D", method.getClassName().getPackageAndNameString());
		assertEquals("run(Ljava/lang/Object;)V", method.getMethodName().getNameAndSignatureString());
		// A field takes its slot signature separately, here "I".
		FullyQualifiedFieldName field = fPolicy.getFullyQualifiedFieldNameWithDescriptor("a/b/C.count", fPolicy.getSlotSignature("I"));
		assertEquals("a/b/C", field.getClassName().toString());
		assertEquals("count", field.getFieldName().getNameString());
		assertEquals("I", field.getFieldName().getSignature().getSignatureString());
		try
		{
			// With no dot there is no class part, so the class name is invalid.
			fPolicy.getFullyQualifiedMethodNameWithDescriptor("run()V");
			fail();
		}
		catch (InvalidClassNameException expected)
		{
		}
		try
		{
			// V is not accepted as a slot signature, since void cannot be a field type.
			fPolicy.getSlotSignature("V");
			fail();
		}
		catch (ClassFileException expected)
		{
		}
	}

	@Test
	public void packagesAndPrefixesTakeTheInternalForm() throws Exception
	{
		// Package names are stored with '/', so the dotted and slashed forms are equal. A package
		// name never equals a prefix built from the same text.
		assertEquals("com/acme", fPolicy.getPackageName("com.acme").toString());
		assertEquals(fPolicy.getPackageName("com/acme"), fPolicy.getPackageName("com.acme"));
		assertFalse(fPolicy.getPackageName("com.acme").equals(fPolicy.getPackagePrefix("com.acme")));
		// A prefix keeps its trailing separator, a container prefix gets a leading '[', and the
		// pattern form is trimmed with dots turned to slashes while '*' is kept.
		assertEquals("com/acme/", fPolicy.getPackagePrefix("com.acme.").toString());
		assertEquals("[lib", fPolicy.getContainerPrefix("lib").toString());
		assertEquals("com/acme/*", fPolicy.getPatternMatchingFriendlyName(" com.acme.* "));
		try
		{
			fPolicy.getPackageName("com..acme");
			fail();
		}
		catch (InvalidIdentifierException expected)
		{
		}
		try
		{
			// '-' is not allowed in a Java identifier, and the exception carries the rejected
			// text.
			ClassFileValidationUtilities.validateCoreJavaIdentifier("my-tracer");
			fail();
		}
		catch (InvalidIdentifierException expected)
		{
			assertEquals("my-tracer", expected.getIdentifier());
		}
	}
}
