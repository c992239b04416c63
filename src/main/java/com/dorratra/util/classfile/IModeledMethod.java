/*
 * Contract for one method of an IModeledClass, giving its name, its owner and the flags the
 * compiler tests, such as whether it has bytecode or is static.
 */
package com.dorratra.util.classfile;

/**
 * A method of an IModeledClass.
 */
public interface IModeledMethod
{
	public IMethodName getMethodName();

	public IModeledClass getModeledClass();

	public boolean hasBytecode();

	public boolean isInstanceConstructor();

	public boolean isClassConstructor();

	public boolean isStatic();

	public boolean isEntryPoint();

	public boolean isRemote();

	public boolean isComplex(boolean considerRestrictedMethods);

	public boolean containsAnnotation(IClassName annotationName);
}
