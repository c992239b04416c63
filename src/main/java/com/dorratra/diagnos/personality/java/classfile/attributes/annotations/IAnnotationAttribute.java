/*
 * Lets callers ask any attribute that holds annotations whether it carries a given one and which
 * keys its annotations map to.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.util.classfile.IClassName;

/**
 * An attribute that carries annotations.
 */
public interface IAnnotationAttribute {
	public boolean containsAnnotation(IClassName annotationName);

	/**
	 * One settings key per annotation carried.
	 */
	public String[] getPossibleKeys();
}
