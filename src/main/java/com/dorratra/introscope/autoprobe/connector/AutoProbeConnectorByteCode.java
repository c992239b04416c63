package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * Bytecode that calls the static connector method and, if it returns
 * rewritten class bytes, replaces the bytes, offset and length locals.
 */
public final class AutoProbeConnectorByteCode extends DGByteCode
{
	/**
	 * Must match the parameter order of AutoProbeConnector.addProbes. The long checksum takes two
	 * stack slots.
	 */
	private static final String kStaticMethodType = "(Ljava/lang/String;JLjava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)[B";

	/**
	 * Collects the handler's bytes so that its length can size the ifnull branch.
	 */
	private static class ResultHandlerByteCode extends DGByteCode
	{
		public int getMaxStackSlotsUsed()
		{
			Assertion.unimplemented();
			return 0;
		}
	}

	/**
	 * Assumes locals 0 to 5 of the host method hold loader, name, bytes, offset, length and
	 * domain. A non-null result overwrites locals 2, 3 and 4.
	 */
	public AutoProbeConnectorByteCode(String staticMethodClassName, String staticMethodName, DGClass dgclass, String jvmIdentity, long classLoaderCheckSum) throws DGClassModificationException, IOException
	{
		int cpiStaticMethod = dgclass.getConstantPool().addMethodReferenceIfNecessary(staticMethodClassName, staticMethodName, kStaticMethodType);
		int cpiJVMIdentity = dgclass.getConstantPool().addStringIfNecessary( jvmIdentity );
		int cpiClassLoaderDigest = dgclass.getConstantPool().addLong( classLoaderCheckSum );

		// grab the JVM identity
		write_ldc( cpiJVMIdentity );
		// grab the JVM checksum
		write_ldc2( cpiClassLoaderDigest );
		// grab the class loader
		write_aload( 0 );
		// grab the class name
		write_aload( 1 );
		// grab the class bytes
		write_aload( 2 );
		// grab the offset
		write_iload( 3 );
		// grab the length
		write_iload( 4 );
		// grab the ProtectionDomain
		write_aload( 5 );
		// invokestatic: call the static connector method
		write( 184 );
		// constant pool index of the method reference
		writeShort( cpiStaticMethod );
		// handler for a non-null result: use the returned bytes as the class
		ResultHandlerByteCode resultHandler = new ResultHandlerByteCode();
		// dup
		resultHandler.write( 89 );
		// astore_2: new class bytes
		resultHandler.write_astore( 2 );
		// arraylength
		resultHandler.write( 190 );
		// istore 4: new length
		resultHandler.write_istore( 4 );
		// iconst_0
		resultHandler.write_iconst( 0 );
		// istore 3: offset becomes 0
		resultHandler.write_istore( 3 );
		// aconst_null, consumed by the pop below
		resultHandler.write( 1 );
		// dup
		write( 89 );
		// if the result is null, skip the handler
		write_ifnull( getsize_ifnull() + resultHandler.getLength() );
		// Both paths reach the final pop with one value on the stack. The null path carries the
		// result copy, the handler path its pushed null, so the stack ends empty.
		write( resultHandler );
		// pop: discard the remaining stack value
		write( 87 );
	}

	public int getMaxStackSlotsUsed()
	{
		// The peak before invokestatic is 9 slots: 1 for the string, 2 for the long and 6 for the
		// other arguments.
		return 9;
	}
}
