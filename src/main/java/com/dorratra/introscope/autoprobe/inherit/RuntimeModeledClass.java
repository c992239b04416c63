/*
 * Adapts a loaded Class to IModeledClass: the constructor builds the dynamic package's
 * RuntimeModeledClass once, and every query is forwarded to it unchanged.
 */
package com.dorratra.introscope.autoprobe.inherit;

import java.util.Iterator;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A loaded class as class matchers see it, by reflection; it delegates to the dynamic
 * instrumentation's RuntimeModeledClass. A class whose name cannot be parsed has no name.
 */
public class RuntimeModeledClass implements IModeledClass {
	private final IModeledClass fDelegate;

	public RuntimeModeledClass(Class cls, IModuleFeedbackChannel feedback) {
		fDelegate = model(cls, feedback);
	}

	/**
	 * First tries with the boolean argument true. If that rejects the class name, the failure is
	 * logged at debug level and a second attempt is made with false. If both attempts fail,
	 * IllegalStateException escapes the constructor, so every constructed instance has a delegate.
	 */
	private static IModeledClass model(Class cls, IModuleFeedbackChannel feedback) {
		try {
			return new com.dorratra.introscope.autoprobe.dynamic.RuntimeModeledClass(cls, true, feedback);
		} catch (InvalidClassNameException e) {
			feedback.debug(e);
		}
		try {
			return new com.dorratra.introscope.autoprobe.dynamic.RuntimeModeledClass(cls, false, feedback);
		} catch (InvalidClassNameException e) {
			throw new IllegalStateException(e);
		}
	}

	public IClassName getClassName() {
		return fDelegate.getClassName();
	}

	public boolean hasSuperClass() {
		return fDelegate.hasSuperClass();
	}

	public IClassName getSuperClassName() {
		return fDelegate.getSuperClassName();
	}

	public Iterator getAllDeclaredMethods() {
		return fDelegate.getAllDeclaredMethods();
	}

	public boolean containsAnnotation(IClassName annotationName) {
		return fDelegate.containsAnnotation(annotationName);
	}

	public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
		return fDelegate.inheritsDirectlyFromInterface(interfaceName);
	}

	public boolean referencesClass(IClassName referencedName) {
		return fDelegate.referencesClass(referencedName);
	}

	public boolean isInstanceOf(IClassName superclassOrInterfaceName) {
		return fDelegate.isInstanceOf(superclassOrInterfaceName);
	}
}
