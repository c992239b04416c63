/*
 * Parses the attribute body once, in the constructor, into a flat list of DGAnnotation, and drops
 * which parameter each annotation came from. Both query methods work only on that list.
 * containsAnnotation compares each stored class name with the argument's reflection-friendly name.
 * getPossibleKeys maps each stored class name to one settings key.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime(In)VisibleParameterAnnotations: a u1 parameter count, then for each parameter a u2
 * annotation count and its annotations. The raw bytes are what write emits.
 */
public class DGRuntimeParameterAnnotationAttribute extends DGAttribute implements IAnnotationAttribute {
	/**
	 * The annotations of all parameters, in parameter order.
	 */
	private final List fAnnotationList = new ArrayList();

	public DGRuntimeParameterAnnotationAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data)
		throws IOException {
		super(nameIndex, name, data);

		// Parsing reads from its own stream over data, so the array that DGAttribute keeps is not
		// changed by reading it.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Example: two parameters, the first with one annotation and the second with none, is
			// laid out as count 2, then 1 and the annotation, then 0, and gives a list of size 1.
			int parameterCount = input.readUnsignedByte();
			for (int p = 0; p < parameterCount; p++) {
				int annotationCount = input.readUnsignedShort();
				for (int a = 0; a < annotationCount; a++)
					fAnnotationList.add(new DGAnnotation(input, constantPool));
			}
		} finally {
			// The stream is closed even when truncated data raises EOFException; that exception
			// then leaves the constructor.
			input.close();
		}
	}

	/**
	 * True when any parameter carries the annotation; inheritance is not considered.
	 */
	public boolean containsAnnotation(IClassName annotationName) {
		for (int i = 0; i < fAnnotationList.size(); i++) {
			DGAnnotation annotation = (DGAnnotation) fAnnotationList.get(i);
			if (annotation.getAnnotationClassName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
				return true;
		}
		return false;
	}

	public String[] getPossibleKeys() {
		// One key is made per annotation, so the same annotation on two parameters gives two equal
		// keys. No annotations gives an empty array.
		String[] result = new String[fAnnotationList.size()];
		for (int i = 0; i < result.length; i++) {
			DGAnnotation annotation = (DGAnnotation) fAnnotationList.get(i);
			result[i] = CompilerSettingsUtility.getKeyFromString(annotation.getAnnotationClassName());
		}
		return result;
	}
}
