package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DGByteCode is the base class for generating Java byte code. Instances of this class can buffer raw byte code in addition to providing semantically richer methods for specific
 * operations.
 * <b>See Also: {@link DGOpcodes DGOpcodes}<br>
 * Warning: when you insert this code into the method or constructor you must make sure you adjust the local variables count and the stack count appropriately.<br>
 * Warning: if you instert labels behind the point where you inserted this byte code you must add this bytecode's length to any default label you insert<br>
 */
public abstract class DGByteCode implements DGOpcodes
{
	/**
	 * Local indexes below 4 have dedicated one-byte opcodes, such as aload_0 to aload_3.
	 */
	public static final int kTwoBitThreshold = 1 << 2;
	/**
	 * Local indexes and ldc constant pool indexes below 256 fit in one unsigned operand byte.
	 */
	public static final int kOneByteUnsignedThreshold = 1 << 8;
	/**
	 * Branch offsets from -32768 to 32767 fit the signed two-byte form. The positive bound is
	 * exclusive.
	 */
	public static final int kTwoBytePositiveSignedThreshold = 1 << 15;
	public static final int kTwoByteNegativeSignedThreshold = - ( 1 << 15 );

	/**
	 * Look at this data with a hex viewer. Not safe to work with in multiple threads.
	 */
	protected DataOutputStream fOut;
	/**
	 * All writes go through fOut into this buffer, and getByteCode and getLength read it back.
	 */
	private ByteArrayOutputStream fBuffer = new ByteArrayOutputStream( 32 );

	/**
	 * Construct a DGByteCode with the intial buffer size of 32 bytes
	 */
	public DGByteCode()
	{
		fOut = new DataOutputStream( fBuffer );
	}

	/**
	 * Append the contents of the given byte code to the bytecode definded by this class.
	 * @throws IOException
	 */
	public void write( DGByteCode byteCode ) throws IOException
	{
		// Flushes the other code's stream first so everything written to it has reached its buffer
		// before copying.
		byteCode.fOut.flush();
		byteCode.fBuffer.writeTo( fOut );
	}

	/**
	 * Only the low eight bits of b are written, so opcodes and single-byte operands must be in
	 * 0-255.
	 */
	public void write( int b ) throws IOException
	{
		fOut.write( b );
	}

	/**
	 * @throws IOException
	 */
	public void writeShort( int s ) throws IOException
	{
		// Writes the low 16 bits of s, high byte first, as the class file format requires.
		fOut.writeShort( s );
	}

	/**
	 * For writing a regular four byte int
	 */
	public void writeInt( int i ) throws IOException
	{
		fOut.writeInt( i );
	}

	/**
	 * for writing 8 byte values, such as double and long
	 */
	public void writeLong( int l ) throws IOException
	{
		fOut.writeLong( l );
	}

	/**
	 * Writes the string as a sequence of two-byte chars.
	 */
	public void writeString( String s ) throws IOException
	{
		// Each char is written as two bytes, high byte first. This is not the modified UTF-8 used
		// by constant pool entries.
		fOut.writeChars( s );
	}

	/**
	 * Size in bytes of <code>invokeinterface</code>
	 */
	public int getsize_invokeinterface()
	{
		return 5;
	}

	/**
	 * Size of a load: 1 byte for index 0-3, 2 for 4-255, and 4 for the wide form (wide, opcode,
	 * two-byte index). For example, index 300 gives 4. The store, aload and astore sizes below
	 * follow the same rule.
	 */
	public int getsize_load( int varIndex )
	{
		return getSizeLoadStoreCommon( varIndex, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}

	public int getsize_store( int varIndex )
	{
		return getSizeLoadStoreCommon( varIndex, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}

	public int getsize_aload( int varIndex )
	{
		return getSizeLoadStoreCommon( varIndex, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}

	public int getsize_astore( int varIndex )
	{
		return getSizeLoadStoreCommon( varIndex, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}

	/**
	 * get the size from the jump command to one of the valid destinations in this method
	 */
	public int getsize_jsr( int offset )
	{
		// 3 bytes for jsr with a two-byte offset and 5 for jsr_w with a four-byte offset, matching
		// what write_jsr emits.
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			return 3;
		}
		else
		{
			return 5;
		}
	}

	/**
	 * get the size from the ifnull command to one of the valid destinations in this method
	 */
	public int getsize_ifnull()
	{
		return 3;
	}

	/**
	 * NOP command
	 */
	public void write_nop() throws IOException
	{
		write( 0 ); // nop
	}

	/**
	 * push a constant #index from a constant pool (String, int, float) to the stack
	 */
	public void write_ldc( int cpi ) throws IOException
	{
		// Uses ldc (2 bytes) for an index below 256 and ldc_w (3 bytes) otherwise. For example,
		// index 300 is written as 19, 0x01, 0x2C.
		writeLdcCommon( 18, 19, cpi ); // ldc, ldc_w
	}

	/**
	 * push a constant #index from a constant pool (double, long) to the stack
	 */
	public void write_ldc2( int cpi ) throws IOException
	{
		// ldc2_w has no short form, so it always takes a two-byte index, 3 bytes in total.
		write( 20 ); // ldc2_w
		writeShort( cpi );
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *	<hr>
	 *		Each of the load_xyz command's location depends on the variable type. for example:
	 *		<ul>
	 *			<li><b>a</b> for Objects
	 *			<li><b>i</b> for integers
	 *			<li><b>l</b> for longs
	 *			<li><b>f</b> for floats
	 *			<li><b>d</b> for doubles
	 *		</ul>
	 *	@param oneByteOp A base byte code for loading small indexes, op code must be inclusive of indexes 0-3
	 *		<ul>
	 *			<li><code>aload_0, aload_1, aload_2, aload_3</code> if parameter is &lt; 4
	 *			<li><code>iload_0, iload_1, iload_2, iload_3</code> if parameter is &lt; 4
	 *			<li><code>lload_0, lload_1, lload_2, lload_3</code> if parameter is &lt; 4
	 *			<li><code>fload_0, fload_1, fload_2, fload_3</code> if parameter is &lt; 4
	 *			<li><code>dload_0, dload_1, dload_2, dload_3</code> if parameter is &lt; 4
	 *		</ul>
	 *	@param multiByteOp A base byte code for loading large indexes, op code must be inclusive of indexs 0-255
	 *		<ul>
	 *			<li><code>aload, iload, lload, fload, dload</code> if parameter is &lt; 256
	 *		</ul>
	 *	@param index the local to load from.
	 *		
	 *	@throws IOException for the usual io reasons
	 */
	public void write_load( int oneByteOp, int multiByteOp, int index ) throws IOException
	{
		writeLoadStoreCommon( oneByteOp, multiByteOp, index, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *	<hr>
	 *		Each of the store_xyz command's location depends on the variable type. for example:
	 *		<ul>
	 *			<li><b>a</b> for Objects
	 *			<li><b>i</b> for integers
	 *			<li><b>l</b> for longs
	 *			<li><b>f</b> for floats
	 *			<li><b>d</b> for doubles
	 *		</ul>
	 *	@param oneByteOp A base byte code for storeing small indexes, op code must be inclusive of indexes 0-3
	 *		<ul>
	 *			<li><code>astore_0, astore_1, astore_2, astore_3</code> if parameter is &lt; 4
	 *			<li><code>istore_0, istore_1, istore_2, istore_3</code> if parameter is &lt; 4
	 *			<li><code>lstore_0, lstore_1, lstore_2, lstore_3</code> if parameter is &lt; 4
	 *			<li><code>fstore_0, fstore_1, fstore_2, fstore_3</code> if parameter is &lt; 4
	 *			<li><code>dstore_0, dstore_1, dstore_2, dstore_3</code> if parameter is &lt; 4
	 *		</ul>
	 *	@param multiByteOp A base byte code for storeing large indexes, op code must be inclusive of indexes 0-255
	 *		<ul>
	 *			<li><code>astore, istore, lstore, fstore, dstore</code> if parameter is &lt; 256
	 *		</ul>
	 *	@param index the local to store into.
	 *		
	 *	@throws IOException for the usual io reasons
	 */
	public void write_store( int oneByteOp, int multiByteOp, int index ) throws IOException
	{
		writeLoadStoreCommon( oneByteOp, multiByteOp, index, kTwoBitThreshold, kOneByteUnsignedThreshold );
	}			

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes aload_0, aload_1, aload_2, aload_3
	 *		Includes aload 0-255
	 */
	public void write_aload( int index ) throws IOException
	{
		writeLoadStoreCommon( 42, 25, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // aload_0, aload
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes astore_0, astore_1, astore_2, astore_3
	 *		Includes astore 0-255
	 */
	public void write_astore( int index ) throws IOException
	{
		writeLoadStoreCommon( 75, 58, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // astore_0, astore
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes iload_0, iload_1, iload_2, iload_3
	 *		Includes iload 0-255
	 */
	public void write_iload( int index ) throws IOException
	{
		writeLoadStoreCommon( 26, 21, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // iload_0, iload
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes istore_0, istore_1, istore_2, istore_3
	 *		Includes istore 0-255
	 */
	public void write_istore( int index ) throws IOException
	{
		writeLoadStoreCommon( 59, 54, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // istore_0, istore
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes lload_0, lload_1, lload_2, lload_3
	 *		Includes lload 0-255
	 */
	public void write_lload( int index ) throws IOException
	{
		writeLoadStoreCommon( 30, 22, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // lload_0, lload
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes lstore_0, lstore_1, lstore_2, lstore_3
	 *		Includes lstore 0-255
	 */
	public void write_lstore( int index ) throws IOException
	{
		writeLoadStoreCommon( 63, 55, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // lstore_0, lstore
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes dload_0, dload_1, dload_2, dload_3
	 *		Includes dload 0-255
	 */
	public void write_dload( int index ) throws IOException
	{
		writeLoadStoreCommon( 38, 24, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // dload_0, dload
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes dstore_0, dstore_1, dstore_2, dstore_3
	 *		Includes dstore 0-255
	 */
	public void write_dstore( int index ) throws IOException
	{
		writeLoadStoreCommon( 71, 57, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // dstore_0, dstore
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes fload_0, fload_1, fload_2, fload_3
	 *		Includes fload 0-255
	 */
	public void write_fload( int index ) throws IOException
	{
		writeLoadStoreCommon( 34, 23, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // fload_0, fload
	}

	/**
	 *	One byte opcode for index 0-3, two bytes for index up to 255, wide form for larger indexes.
	 *		Includes fstore_0, fstore_1, fstore_2, fstore_3
	 *		Includes fstore 0-255
	 */
	public void write_fstore( int index ) throws IOException
	{
		writeLoadStoreCommon( 67, 56, index, kTwoBitThreshold, kOneByteUnsignedThreshold ); // fstore_0, fstore
	}

	/**
	 * call the subroutine with the name branch.
	 * The branch point must be inside of the current method
	 * @param offset branch offset to the target for the jump command
	 *	generates either jsr or jsr_w
	 */
	public void write_jsr( int offset ) throws IOException
	{
		// Offsets are relative to the address of this instruction's opcode byte.
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 168 ); // jsr
			writeShort( offset );
		}
		else
		{
			write( 201 ); // jsr_w
			writeInt( offset );
		}
	}

	/**
	 * call the subroutine with the name branch.
	 * The branch point must be inside of the current method
	 * @param offset branch offset to the target for the jump command
	 * generates:
	 *	0xc9
	 *	4:offset
	 */
	public void write_jsr_w( int offset ) throws IOException
	{
		write( 201 ); // jsr_w
		writeInt( offset );
	}

	/**
	 * branch if the object on the top of the stack is NULL
	 */
	public void write_ifnull( int offset ) throws IOException
	{
		// The conditional branches have no four-byte form, so an offset outside the two-byte range
		// is rejected rather than widened. The same holds for every if-branch below.
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 198 ); // ifnull
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifnull branch" );
		}
	}

	/**
	 * branch if the object on the top of the stack is not NULL
	 */
	public void write_ifnonnull( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 199 ); // ifnonnull
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifnonnull branch" );
		}
	}

	/**
	 * branch if the top of stack is less than or equal to zero
	 */
	public void write_ifle( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 158 ); // ifle
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifle branch" );
		}
	}

	/**
	 * branch if the top of stack is greater than zero
	 */
	public void write_ifgt( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 157 ); // ifgt
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifgt branch" );
		}
	}

	/**
	 * Jump to offset if the lhs on the stack greater than rhs on the stack
	 */
	public void write_if_icmpgt( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 163 ); // if_icmpgt
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifcmpgt branch" );
		}
	}

	/**
	 * Jump to offset if the lhs on the stack Less than or Equal rhs on the stack
	 */
	public void write_if_icmple( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 164 ); // if_icmple
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifcmple branch" );
		}
	}

	/**
	 * Jump to offset if the lhs on the stack is greater than or equal to the rhs on the top of the stack
	 */
	public void write_if_icmpge( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 162 ); // if_icmpge
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifcmpge branch" );
		}
	}

	/**
	 * Jump to offset if the lhs on the stack is less than rhs on the top of the stack
	 */
	public void write_if_icmplt( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 161 ); // if_icmplt
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for ifcmplt branch" );
		}
	}

	/**
	 * branch if the refeences on the top of the stack are the same
	 */
	public void write_if_acmpeq( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 165 ); // if_acmpeq
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for if_acmpeq branch" );
		}
	}

	/**
	 * branch if the refeences on the top of the stack are different
	 */
	public void write_if_acmpne( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 166 ); // if_acmpne
			writeShort( offset );
		}
		else
		{
			throw new IllegalArgumentException( "Invalid offset " + offset + " for if_acmpne branch" );
		}
	}

	/**
	 * jump to offset inside of this method; goto_w is used unless kTwoByteNegativeSignedThreshold <= offset < kTwoBytePositiveSignedThreshold
	 */
	public void write_goto( int offset ) throws IOException
	{
		if ( offset >= kTwoByteNegativeSignedThreshold && offset < kTwoBytePositiveSignedThreshold )
		{
			write( 167 ); // goto
			writeShort( offset );
		}
		else
		{
			write( 200 ); // goto_w
			writeInt( offset );
		}
	}

	/**
	 * jump to offset inside of this method regardless of the offset
	 */
	public void write_goto_w( int offset ) throws IOException
	{
		write( 200 ); // goto_w
		writeInt( offset );
	}

	/**
	 * return from a subroutine. The local index is not required to be a reference, but the local variable table should have an idea as to what type
	 * of thing is at the location
	 * <p>index should be the same as the index passed to jsr to call this subroutine
	 */
	public void write_ret( int index ) throws IOException
	{
		// An index of 256 or more needs the wide prefix and a two-byte index, 4 bytes in total.
		if ( index < kOneByteUnsignedThreshold )
		{
			write( 169 ); // ret
			write( index );
		}
		else
		{
			write( 196 ); // wide
			write( 169 ); // ret
			writeShort( index );
		}
	}

	/**
	 * Pushes an integer constant on the stack ranging from Short.MIN_VALUE to Short.MAX_VALUE If value is -1..5 use iconst_m1 .. iconst_5 respectively else
	 * use bi-pushed sign extended short (one byte) or a two byte integer sign extended two bytes
	 */
	public void write_iconst( int constValue ) throws IOException
	{
		// Only values in the short range can be pushed without a constant pool entry. Anything
		// wider is rejected.
		if ( constValue < Short.MIN_VALUE )
		{
			throw new IllegalArgumentException( "Values under " + Short.MIN_VALUE + " are not supported" );
		}
		else if ( constValue > Short.MAX_VALUE )
		{
			throw new IllegalArgumentException( "Values over " + Short.MAX_VALUE + " are not supported" );
		}
		// Check for iconst
		else if ( constValue >= -1 && constValue <= 5 )
		{
			// iconst_m1 to iconst_5 are consecutive opcodes starting at 0x02, so 0x03 plus the
			// value picks the opcode. For example, -1 gives 0x02 and 5 gives 0x08.
			write( 0x03 + constValue );
			// Check for bytes or short
		}
		else if ( constValue >= Byte.MIN_VALUE && constValue <= Byte.MAX_VALUE )
		{
			write( 16 ); // bipush
			// Only the low byte is written, and bipush sign-extends it back. For example, -2 is
			// written as 0xFE.
			write( constValue );
		}
		else if ( constValue >= Short.MIN_VALUE && constValue <= Short.MAX_VALUE )
		{
			write( 17 ); // sipush
			writeShort( constValue );
		}
	}

	/**
	 * Calls the interface methods. Length 5
	 */
	public void write_invokeinterface( int cpiMethod, int argCount ) throws IOException
	{
		// Always five bytes: opcode, two-byte index, the argument count in slots including the
		// receiver, and a zero byte. Longs and doubles count as two slots.
		write( 185 ); // invokeinterface
		writeShort( cpiMethod );
		write( argCount );
		write( 0 ); // must be 0 always in java
	}

	/**
	 * @return whatever has been buffered to date
	 */
	public byte[] getByteCode()
	{
		// Returns a copy, so later writes do not change arrays already handed out.
		return fBuffer.toByteArray();
	}

	/**
	 * @return the number of bytes buffered so far
	 */
	public int getLength()
	{
		return fBuffer.size();
	}

	/**
	 * @return the buffered length rounded up to a multiple of 4
	 */
	public int getAlignedLength()
	{
		int len = fBuffer.size();
		// Rounds up to the next multiple of 4. For example, 5 gives 8 and 8 stays 8.
		for ( ; len % 4 != 0; len++ );
		return len;
	}

	/**
	 * @return the maximum number of operand stack slots this byte code uses
	 */
	public abstract int getMaxStackSlotsUsed();

	/**
	 *
	 * @param threshold1 threshold (exclusive) for one-byte case
	 * @param threshold2 threshold (exclusive) for two-byte case, four bytes otherwise
	 */
	private int getSizeLoadStoreCommon( int arg, int threshold1, int threshold2 )
	{
		// Both thresholds are exclusive. The 4-byte case counts the wide prefix, the opcode and a
		// two-byte index.
		if ( arg < threshold1 )
		{
			return 1;
		}
		else if ( arg < threshold2 )
		{
			return 2;
		}
		else
		{
			return 4;
		}
	}

	private void writeLoadStoreCommon( int oneByteOp, int multiByteOp, int arg, int threshold1, int threshold2 ) throws IOException
	{
		if ( arg < threshold1 )
		{
			// The short forms are consecutive opcodes, so the base plus the index selects the
			// right one. For example, aload_0 (42) plus 2 gives 44, which is aload_2.
			write( oneByteOp + arg );
		}
		else if ( arg < threshold2 )
		{
			write( multiByteOp );
			write( arg );
		}
		else
		{
			// The wide prefix widens the index operand to two bytes, allowing indexes up to 65535.
			write( 196 ); // wide
			write( multiByteOp );
			writeShort( arg );
		}
	}

	/**
	 *	@param twoByteOp op code for 2-byte index (<b>ldc</b>)
	 *	@param threeByteOp op code for 3-byte index (<b>ldc_w</b>)
	 */
	private void writeLdcCommon( int twoByteOp, int threeByteOp, int arg ) throws IOException
	{
		// Indexes 0-255 take the one-byte operand form.
		if ( arg < kOneByteUnsignedThreshold )
		{
			write( twoByteOp );
			write( arg );
		}
		else
		{
			write( threeByteOp );
			writeShort( arg );
		}
	}
}
