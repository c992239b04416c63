/*
 * Gathers class file constants as plain ints: constant pool tags, access flags and the one opcode
 * the model names, so code can compare raw class file values against them.
 */
package com.dorratra.diagnos.personality.java.classfile;

/**
 * Constant pool tags, access flags and the opcodes named by the class file model.
 */
public interface DGClassConstants
{
	// constant pool tags
	int kUtf8 = 1;
	int kInteger = 3;
	int kFloat = 4;
	int kLong = 5;
	int kDouble = 6;
	int kClass = 7;
	int kString = 8;
	int kFieldRef = 9;
	int kMethodRef = 10;
	int kInterfaceMethodRef = 11;
	int kNameAndType = 12;

	// the same tags under the names some constant classes use
	int TAG_UTF = kUtf8;
	int TAG_LONG = kLong;
	int TAG_STRING = kString;
	int TAG_NAMEANDTYPE = kNameAndType;

	// access flags
	int ACC_PUBLIC = 0x0001;
	int ACC_PRIVATE = 0x0002;
	int ACC_PROTECTED = 0x0004;
	int ACC_STATIC = 0x0008;
	int ACC_FINAL = 0x0010;
	int ACC_SUPER = 0x0020;
	/**
	 * Shares bit 0x0020 with ACC_SUPER; which meaning applies depends on whether the flags belong
	 * to a class or a method.
	 */
	int ACC_SYNCHRONIZED = 0x0020;
	int ACC_NATIVE = 0x0100;
	int ACC_INTERFACE = 0x0200;
	int ACC_ABSTRACT = 0x0400;
	int ACC_ANNOTATION = 0x2000;
	int ACC_ENUM = 0x4000;

	// opcodes
	int opc_athrow = 191;
}
