/*
 * Base of the constant pool entry types. createConstant reads the tag byte and builds the matching
 * subclass, which reads its own body from the same stream. Each entry keeps its pool, tag and
 * index. Subclasses resolve their references through fPool, check them in validate, shift them in
 * adjustIndices when entries are inserted, and emit themselves in write.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.personality.java.classfile.DGClassConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One constant pool entry. fIndex is its position in the pool, fTag the class file tag it is
 * written with.
 */
public abstract class DGConstant implements DGClassConstants
{
	protected final DGConstantPool fPool;
	protected final int fTag;
	protected int fIndex;

	protected DGConstant(DGConstantPool pool, int tag)
	{
		fPool = pool;
		fTag = tag;
	}

	/**
	 * Reads one entry, tag byte first, and gives it the pool index it was read at. Only Utf8
	 * entries enter the pool's lookups here: the other kinds resolve their text through entries
	 * that may not be read yet.
	 */
	static DGConstant createConstant(DGConstantPool pool, int index, DataInputStream in)
		throws DGUnknownConstantTypeException, IOException
	{
		// The tag is consumed here, so subclass constructors read only the bytes that follow it.
		int tag = in.readUnsignedByte();
		DGConstant constant;
		switch (tag)
		{
			case kUtf8:
				constant = new DGUtf8Constant(pool, in);
				break;
			case kInteger:
				constant = new DGIntegerConstant(pool, in);
				break;
			case kFloat:
				constant = new DGFloatConstant(pool, in);
				break;
			case kLong:
				constant = new DGLongConstant(pool, in);
				break;
			case kDouble:
				constant = new DGDoubleConstant(pool, in);
				break;
			case kClass:
				constant = new DGClassConstant(pool, in);
				break;
			case kString:
				constant = new DGStringConstant(pool, in);
				break;
			case kFieldRef:
			case kMethodRef:
			case kInterfaceMethodRef:
				// One class serves three reference kinds, so it is given the tag to keep which
				// kind it is.
				constant = new DGFieldMethodRefConstant(tag, pool, in);
				break;
			case kNameAndType:
				constant = new DGNameAndTypeConstant(pool, in);
				break;
			default:
				// Without a known tag the entry's length is unknown, so reading the pool cannot
				// continue.
				throw new DGUnknownConstantTypeException(tag);
		}
		// The stream constructors take no index, so it is set once the entry is built.
		constant.fIndex = index;
		if (tag == kUtf8)
			pool.addToLookup(tag, constant);
		return constant;
	}

	public int getTag()
	{
		return fTag;
	}

	public int getIndex()
	{
		return fIndex;
	}

	/**
	 * Moves this entry's own index when an entry is inserted at or below base; subclasses move
	 * their references first and then call this.
	 */
	public void adjustIndices(int delta, int base)
	{
		// Example: with base 4 and delta 2, index 5 becomes 7, while index 4 stays 4.
		if (fIndex > base)
			fIndex += delta;
	}

	/**
	 * Checks that the entries this one refers to exist and have the right kind.
	 */
	public abstract void validate() throws DGClassLoadingException;

	public abstract void write(DataOutputStream out) throws IOException;
}
