package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

/** Base class for the types of values that one could assign to some of the
 *  elements of an annotation, or the default values of a field.
 *  This class type is mainly used to delineate the type and structure of
 *  the elements inside an {@link DGAnnotation}.
 */ 
public abstract class DGElementValue {

	/**
	 * These are the value kinds returned by getValueType. They are this class's own numbering, not
	 * the one-character tags read from the class file.
	 */
	public static final short kTypePrimitive = 1;
	public static final short kTypeEnum = 2;
	public static final short kTypeClass = 3;
	public static final short kTypeArray = 4;
	public static final short kTypeAnnotation = 5;
	
	/**
	 * Set once by the subclass constructor. Compare it against the kType constants.
	 */
	protected short type;
	protected DGConstantPool fConstantPool;
	
	protected DGElementValue(short valueType, DGConstantPool constantPool) {
		type = valueType;
		fConstantPool = constantPool;
	}
	
	/** Returns the annotation element value type.
	 */
	public int getValueType() {
		return type;
	}

	public String toString() {
		if (type == kTypePrimitive) return "Primitive Type";
		if (type == kTypeEnum) return "Enum Type";
		if (type == kTypeClass) return "Class Type";
		if (type == kTypeAnnotation) return "Annotation Type";
		
		return "Unknown Type";
	}
	
}
