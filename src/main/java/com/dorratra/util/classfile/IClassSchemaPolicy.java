/*
 * Contract that parses the names written in directives into the name objects of one class schema,
 * each method throwing ClassFileException for text the schema rejects.
 * getPatternMatchingFriendlyName alone throws nothing and returns a string for matching against
 * container-qualified names.
 */
package com.dorratra.util.classfile;

/**
 * Turns the names written in directives into the name objects of one class schema, rejecting
 * those that break its rules.
 */
public interface IClassSchemaPolicy
{
	public IClassName getClassName(String className) throws ClassFileException;

	/** A method name with or without a signature. */
	public IMethodName getMethodName(String methodName) throws ClassFileException;

	/**
	 * Expects the descriptor in the text, as in run(I)V, whereas getMethodName also takes a bare
	 * name.
	 */
	public IMethodName getMethodNameWithDescriptor(String methodNameAndDescriptor) throws ClassFileException;

	/** A class name, a '.', then a method name with its descriptor. */
	public FullyQualifiedMethodName getFullyQualifiedMethodNameWithDescriptor(String name) throws ClassFileException;

	/** A class name, a '.', then a field name. */
	public FullyQualifiedFieldName getFullyQualifiedFieldNameWithDescriptor(String name, ISlotSignature signature)
		throws ClassFileException;

	public IPackageName getPackageName(String packageName) throws ClassFileException;

	public IPackagePrefix getPackagePrefix(String packagePrefix) throws ClassFileException;

	public IContainerName getContainerName(String containerName) throws ClassFileException;

	public IContainerPrefix getContainerPrefix(String containerPrefix) throws ClassFileException;

	/**
	 * Parses a type signature as used by fields, parameters and return values.
	 */
	public ISlotSignature getSlotSignature(String signature) throws ClassFileException;

	public IMethodSignature getMethodSignature(String signature) throws ClassFileException;

	/** The class pattern in the form that getContainerAndPackageAndNameString is matched against. */
	public String getPatternMatchingFriendlyName(String classPattern);
}
