/*
 * Builds the two-instruction startup call in its own buffer, then hands it to the method to be
 * placed before the method's existing code. Both constant pool entries are added first, reusing
 * entries that are already present, so their indices are known before the operands are written.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.tracer.KDiagnosTracerConstants;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.IOException;

/**
 * The startup call put at the start of an entry point:
 * <pre>
 *  ldc           &lt;cpi of the dotted name of the class that holds the entry point&gt;
 *  invokestatic  &lt;instrumentation class&gt;.ProbeBuilderEntryPoint_initializeAgentShim(String)
 * </pre>
 */
public class DGRuntimeInitCode extends DGByteCode
{
	public void insertApplicationInitializer(DGClass targetClass, DGMethod targetMethod, DGConstantPool constantPool,
			String instrumentationClassName) throws DGClassModificationException, IOException
	{
		// Internal names use '/', which becomes '.'; for example, pkg/app/Main becomes
		// pkg.app.Main.
		int cpiClassName = constantPool.addStringIfNecessary(
				targetClass.getClassName().getPackageAndNameString().replace('/', '.'));
		int cpiInitializer = constantPool.addMethodReferenceIfNecessary(instrumentationClassName,
				KDiagnosTracerConstants.kInitializationMethodName,
				KDiagnosTracerConstants.kInitializationMethodDescriptor);
		write_ldc(cpiClassName);
		write(op_invokestatic);
		// invokestatic takes a two-byte pool index right after its opcode.
		writeShort(cpiInitializer);
		// This is called only after all bytes are written, so the method gets the complete
		// sequence.
		targetMethod.addBytecodeToMethodStart(this);
	}

	/**
	 * The class name is the only value pushed.
	 */
	public int getMaxStackSlotsUsed()
	{
		return 1;
	}
}
