package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/** Generic constant pool element value that wraps constant
 *  pool entries as the resolved values in objects.
 */
public class DGConstantTypeElementValue extends DGElementValue {

	public static final char kBaseTypeByte = 'B';
	public static final char kBaseTypeChar = 'C';
	public static final char kBaseTypeDouble = 'D';
	public static final char kBaseTypeFloat = 'F';
	public static final char kBaseTypeInt = 'I';
	public static final char kBaseTypeLong = 'J';
	public static final char kBaseTypeShort = 'S';
	public static final char kBaseTypeBoolean = 'Z';

	public static final char kTypeString = 's';
	
	private Object fConstantValue;
	private char fConstantValueType;

	/**
	 * The tag is the element_value tag character read by the caller. The stream must be positioned
	 * at the two-byte constant index that follows the tag.
	 */
	public DGConstantTypeElementValue(int constantTypeTag, DataInputStream input, DGConstantPool constantPool)
		throws IOException
	{
		// Every constant, strings included, is reported to the base class as kTypePrimitive.
		super(DGElementValue.kTypePrimitive, constantPool);
		fConstantValueType = (char) constantTypeTag;
		loadData(input);
	}

	private void loadData(DataInputStream input) throws IOException {
		short index = input.readShort();
		readConstantValue(index);
	}

	/**
	 * The tags are distinct, so at most one branch assigns a value. Any tag other than C, D, F, I,
	 * J and s leaves the value null.
	 */
	private void readConstantValue(int constPoolIndex) {
		if (fConstantValueType == kBaseTypeChar) {
			// A char constant is stored in the pool as an integer entry, so it is read with
			// getInteger and narrowed. For example, 65 becomes 'A'.
			fConstantValue = new Character((char) fConstantPool.getInteger(constPoolIndex));
		}
		if (fConstantValueType == kBaseTypeDouble) {
			fConstantValue = new Double(fConstantPool.getDouble(constPoolIndex));
		}
		if (fConstantValueType == kBaseTypeFloat) {
			fConstantValue = new Float(fConstantPool.getFloat(constPoolIndex));
		}
		if (fConstantValueType == kBaseTypeInt) {
			fConstantValue = new Integer(fConstantPool.getInteger(constPoolIndex));
		}
		if (fConstantValueType == kBaseTypeLong) {
			fConstantValue = new Long (fConstantPool.getLong(constPoolIndex));
		}
		if (fConstantValueType == kTypeString) {
			// Lower-case 's' marks a string constant, and its index names a UTF-8 entry rather
			// than a String entry.
			fConstantValue = fConstantPool.getUtf(constPoolIndex);
		}
		if (fConstantValueType == kBaseTypeByte) {
			// TODO: implement
		}
		if (fConstantValueType == kBaseTypeShort) {
			// TODO: implement
		}
		if (fConstantValueType == kBaseTypeBoolean) {
			// TODO: implement
		}
	}
	
	/** Returns the constant value. Will be either a {@link String}, {@link Character},
	 *  {@link Float}, {@link Double}, {@link Long}, or {@link Integer}, or null for
	 *  byte, short and boolean values. You must check to see which type it is individually.
	 */
	public Object getConstantValue() {
		return fConstantValue;
	}
	
	/** Returns the constant value's original element_value_pair type tag. Valid
	 *  values are kBaseTypeByte, kBaseTypeChar, kBaseTypeDouble, kBaseTypeFloat,
	 *  kBaseTypeInt, kBaseTypeLong, kBaseTypeShort, kBaseTypeBoolean, and
	 *  kTypeString. This should be used to determine the exact type of the
	 *  resolved value.
	 */
	public char getConstantValueType() {
		return fConstantValueType;
	}	
	
}
