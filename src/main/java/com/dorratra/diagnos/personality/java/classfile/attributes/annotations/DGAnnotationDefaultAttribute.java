/*
 * Keeps an AnnotationDefault attribute as opaque bytes. nameIndex, name and data go straight to
 * DGAttribute, and nothing in the value is parsed or checked.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

/**
 * AnnotationDefault: the default value of an annotation type's element. It marks the method as
 * carrying annotation data; its bytes are kept and written back as they were read.
 */
public class DGAnnotationDefaultAttribute extends DGAttribute {
	public DGAnnotationDefaultAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) {
		super(nameIndex, name, data);
	}
}
