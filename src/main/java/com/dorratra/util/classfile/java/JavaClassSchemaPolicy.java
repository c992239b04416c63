/*
 * Implements the schema policy for Java. It hands class and method names to ClassName and
 * MethodName and builds package, container, field and descriptor objects itself. It keeps no state
 * and is shared as one instance from getJavaClassSchemaPolicy. Fully qualified names are split
 * first and each half is then checked by its own parser, so each kind of error surfaces as its own
 * exception type.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FieldName;
import com.dorratra.util.classfile.FullyQualifiedFieldName;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * The Java class schema: class names dotted or internal, JVM descriptors. Package names and
 * prefixes are kept in the internal form, a/b, that class names are compared in.
 */
public final class JavaClassSchemaPolicy implements IClassSchemaPolicy
{
	private static final JavaClassSchemaPolicy kInstance = new JavaClassSchemaPolicy();

	private JavaClassSchemaPolicy()
	{
	}

	public static IClassSchemaPolicy getJavaClassSchemaPolicy()
	{
		return kInstance;
	}

	public IClassName getClassName(String className) throws ClassFileException
	{
		return ClassName.getClassName(className);
	}

	public IMethodName getMethodName(String methodName) throws ClassFileException
	{
		return MethodName.getMethodName(methodName);
	}

	public IMethodName getMethodNameWithDescriptor(String methodNameAndDescriptor) throws ClassFileException
	{
		return MethodName.getMethodNameWithDescriptor(methodNameAndDescriptor);
	}

	public FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor(String name) throws ClassFileException
	{
		// The descriptor starts at the first '('. Without one, the text is refused as a descriptor
		// before any class name is checked.
		int descriptorStart = name.indexOf('(');
		if (descriptorStart < 0)
		{
			throw new InvalidMethodDescriptorException(name);
		}
		// The class ends at the last '.' before '(', so a.b.C.run(I)V splits at index 5 into a.b.C
		// and run(I)V. Dots inside the descriptor are never considered.
		int methodStart = name.lastIndexOf('.', descriptorStart);
		if (methodStart < 0)
		{
			throw new InvalidClassNameException(name);
		}
		return new FullyQualifiedMethodName(ClassName.getClassName(name.substring(0, methodStart)),
											MethodName.getMethodNameWithDescriptor(name.substring(methodStart + 1)));
	}

	public FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor(String name, ISlotSignature signature)
		throws ClassFileException
	{
		// The field is the text after the last '.', so a.b.C.count gives class a.b.C and field
		// count. The field name is checked before the class name.
		int fieldStart = name.lastIndexOf('.');
		if (fieldStart < 0)
		{
			throw new InvalidClassNameException(name);
		}
		String fieldName = name.substring(fieldStart + 1);
		ClassFileValidationUtilities.validateCoreJavaIdentifier(fieldName);
		return new FullyQualifiedFieldName(ClassName.getClassName(name.substring(0, fieldStart)), new FieldName(fieldName, signature));
	}

	public IPackageName getPackageName(String packageName) throws ClassFileException
	{
		// Dots become '/' before checking, so a.b and a/b make equal names. The empty text and a
		// trailing separator are refused.
		String internalName = packageName.replace('.', '/');
		if (!ClassFileValidationUtilities.isQualifiedJavaName(internalName, '/'))
		{
			throw new InvalidIdentifierException(packageName);
		}
		return new NamePart(IPackageName.class, internalName);
	}

	/** A prefix is a package name, which may end in a separator or part way through a name. */
	public IPackagePrefix getPackagePrefix(String packagePrefix) throws ClassFileException
	{
		String internalName = packagePrefix.replace('.', '/');
		// One trailing separator is dropped only for the check and kept in the stored text, so
		// com. is held as com/. The empty text and a lone separator are refused.
		String nameToCheck = internalName.endsWith("/") ? internalName.substring(0, internalName.length() - 1) : internalName;
		if (!ClassFileValidationUtilities.isQualifiedJavaName(nameToCheck, '/'))
		{
			throw new InvalidIdentifierException(packagePrefix);
		}
		return new NamePart(IPackagePrefix.class, internalName);
	}

	/** Held in the bracketed form that NameUtilities finds in class names, [container]. */
	public IContainerName getContainerName(String containerName) throws ClassFileException
	{
		// The container name is not checked. Wrapping it in brackets gives the same text that
		// starts a class name such as [lib]a/b/C.
		return new NamePart(IContainerName.class, "[" + containerName + "]");
	}

	public IContainerPrefix getContainerPrefix(String containerPrefix) throws ClassFileException
	{
		// A prefix gets only the opening '[', so its text may stop part way through a container
		// name. It is not checked either.
		return new NamePart(IContainerPrefix.class, "[" + containerPrefix);
	}

	/** A field descriptor such as I or Ljava/lang/String;. */
	public ISlotSignature getSlotSignature(String signature) throws ClassFileException
	{
		// V is refused here because findDescriptorEnd does not accept it; only a method descriptor
		// may return void.
		if (ClassFileFieldDescriptor.findDescriptorEnd(signature, 0) != signature.length())
		{
			throw new ClassFileException(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Field_Descriptor", signature, false));
		}
		return new ClassFileFieldDescriptor(signature);
	}

	public IMethodSignature getMethodSignature(String signature) throws ClassFileException
	{
		return new ClassFileMethodDescriptor(signature);
	}

	/** Dots become '/', as in the internal names that patterns are matched against. */
	public String getPatternMatchingFriendlyName(String classPattern)
	{
		// Surrounding whitespace is trimmed after the replacement; the pattern is not validated.
		return classPattern.replace('.', '/').trim();
	}
}
