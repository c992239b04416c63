/*
 * Contract through which the compiler inspects a class: its name, its superclass, its declared
 * methods and tests on annotations, interfaces, referenced classes and supertypes.
 */
package com.dorratra.util.classfile;

import java.util.Iterator;

/**
 * A class as the compiler sees it, whether read from a class file or from a loaded class.
 */
public interface IModeledClass
{
	public IClassName getClassName();

	public boolean hasSuperClass();

	/** Null when the class has no superclass. */
	public IClassName getSuperClassName();

	/** Iterates over IModeledMethod. */
	public Iterator getAllDeclaredMethods();

	public boolean containsAnnotation(IClassName annotationName);

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName);

	public boolean referencesClass(IClassName referencedName);

	public boolean isInstanceOf(IClassName superclassOrInterfaceName);
}
