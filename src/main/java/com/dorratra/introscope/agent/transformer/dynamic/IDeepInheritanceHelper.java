/*
 * Declares the match requests a matcher makes for the class being instrumented: by superclass, by
 * annotation, or by annotation shallowly. It also declares two notices that record roots once they
 * are found. ThreadLocalClassHelper keeps one such helper per instrumenting thread.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Answers, for the class being instrumented, whether it inherits from a class or an annotated
 * class further up than its direct parents, and learns the roots that matchers find.
 */
public interface IDeepInheritanceHelper
{
	public boolean addInheritanceMatchRequest(IModeledClass cls, IClassName superClassName);

	public boolean addAnnotationMatchRequest(IModeledClass cls, IClassName annotationName);

	public boolean addAnnotationShallowMatchRequest(IModeledClass cls, IClassName annotationName);

	public void noticeFoundRoot(IClassName rootName);

	public void noticeFoundAnnotationRoot(IClassName rootName, IClassName annotationName);
}
