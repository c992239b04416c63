/*
 * Parses one pair directly from the annotation's stream, so each construction consumes exactly
 * that pair's bytes and leaves the stream at the next one. readElementValue switches on the tag
 * byte. For arrays it calls itself once per element, and for nested annotations it hands the
 * stream to a new DGAnnotation whose result is dropped.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One element_value_pair of an annotation: the element name and its value. Constant values are
 * resolved; enum, class, nested annotation and array values are read past so that the stream
 * stays aligned, and leave the value null.
 */
public class DGElementValuePairs {
	private final String fElementName;
	private final DGElementValue fElementValue;

	public DGElementValuePairs(DataInputStream input, DGConstantPool constantPool) throws IOException {
		// The u2 name index comes first in the pair, so it must be read before the value.
		fElementName = constantPool.getUtf(input.readUnsignedShort());
		fElementValue = readElementValue(input, constantPool);
	}

	private static DGElementValue readElementValue(DataInputStream input, DGConstantPool constantPool)
		throws IOException {
		int tag = input.readUnsignedByte();
		switch (tag) {
			case DGConstantTypeElementValue.kBaseTypeByte:
			case DGConstantTypeElementValue.kBaseTypeChar:
			case DGConstantTypeElementValue.kBaseTypeDouble:
			case DGConstantTypeElementValue.kBaseTypeFloat:
			case DGConstantTypeElementValue.kBaseTypeInt:
			case DGConstantTypeElementValue.kBaseTypeLong:
			case DGConstantTypeElementValue.kBaseTypeShort:
			case DGConstantTypeElementValue.kBaseTypeBoolean:
			case DGConstantTypeElementValue.kTypeString:
				// The tag has already been consumed here, so it is passed on along with the
				// stream.
				return new DGConstantTypeElementValue(tag, input, constantPool);
			case 'e':
				// type name index and constant name index
				input.readUnsignedShort();
				input.readUnsignedShort();
				return null;
			case 'c':
				input.readUnsignedShort();
				return null;
			case '@':
				new DGAnnotation(input, constantPool);
				return null;
			case '[':
				// Example: an array tag with count 2 reads two more tagged values, each through
				// the same switch. A count of 0 reads nothing more.
				int count = input.readUnsignedShort();
				for (int i = 0; i < count; i++)
					readElementValue(input, constantPool);
				return null;
			default:
				// An unknown tag gives no way to know the value's length, so reading cannot
				// continue in step with the stream.
				throw new IOException("Invalid element value tag " + tag);
		}
	}
}
