/*
 * Reads a method's Code attribute and rewrites its bytecode for instrumentation: tracer wrappers,
 * static calls before chosen opcodes, at catch handlers and after constructors, class and result
 * substitution, and event reports for field stores and object creations. Every change first calls
 * buildModel, which decodes fCode once into Instruction objects linked to their targets, handlers
 * and debug tables. Inserts then splice decoded snippets into fInstructions and redirect
 * references to them. On write, assembleBody runs layout to assign new pcs and serialises
 * instructions, handlers and the regenerated debug tables, while fModified decides whether write
 * reassembles or reuses fAttribData.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGOpcodes;
import com.dorratra.diagnos.personality.java.classfile.bytecode.LoadLocalObjectAndInvokeStaticMethodByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.NoticeEventByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.StaticMethodCallByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.StaticMethodCallByteCodeWithCastResult;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.tracer.IJavaMethodTracerInstance;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Code attribute of a method.
 * <pre>
 *	Code_attribute {
 *		u2 attribute_name_index;
 *		u4 attribute_length;
 *		u2 max_stack;
 *		u2 max_locals;
 *		u4 code_length;
 *		u1 code[code_length];
 *		u2 exception_table_length;
 *		{ u2 start_pc; u2 end_pc; u2 handler_pc; u2 catch_type; } exception_table[exception_table_length];
 *		u2 attributes_count;
 *		attribute_info attributes[attributes_count];
 *	}
 * </pre>
 * Until it is changed, the attribute is written back with the bytes it was read from. The first
 * change decodes the code into a list of instructions whose branches, switches, exception ranges,
 * line numbers and local variable ranges refer to instructions rather than offsets; write then
 * lays the list out again, widening every jump that no longer fits, and drops the StackMapTable,
 * whose frames would be wrong.
 */
public class DGCode extends DGAttribute implements DGOpcodes
{
	private static final String kStackMapTableName = "StackMapTable";
	private static final String kLocalVariableTableName = "LocalVariableTable";
	private static final String kLocalVariableTypeTableName = "LocalVariableTypeTable";
	private static final String kObjectCreationEvent = "ObjectCreation";
	private static final String kFieldAssignmentEvent = "FieldAssignment";

	/**
	 * Instruction lengths by opcode; 0 marks the variable-length ones and -1 an invalid opcode.
	 */
	private static final int[] kLengths = new int[256];
	static
	{
		// Every defined opcode starts at length 1 and the tables below overwrite those that carry
		// operands; anything above op_jsr_w stays -1, so scanning stops on it.
		for (int op = 0; op < 256; op++)
			kLengths[op] = (op <= op_jsr_w) ? 1 : -1;
		int[] two = { op_bipush, op_ldc, op_iload, op_lload, op_fload, op_dload, op_aload, op_istore,
				op_lstore, op_fstore, op_dstore, op_astore, op_ret, op_newarray };
		int[] three = { op_sipush, op_ldc_w, op_ldc2_w, op_iinc, op_getstatic, op_putstatic, op_getfield,
				op_putfield, op_invokevirtual, op_invokespecial, op_invokestatic, op_new, op_anewarray,
				op_checkcast, op_instanceof, op_ifnull, op_ifnonnull };
		for (int i = 0; i < two.length; i++)
			kLengths[two[i]] = 2;
		for (int i = 0; i < three.length; i++)
			kLengths[three[i]] = 3;
		// The conditional branches, goto and jsr lie contiguously from op_ifeq to op_jsr, each
		// with a two-byte offset.
		for (int op = op_ifeq; op <= op_jsr; op++)
			kLengths[op] = 3;
		kLengths[op_multianewarray] = 4;
		kLengths[op_invokeinterface] = 5;
		kLengths[op_xxx_unused_xxx] = 5; // invokedynamic
		kLengths[op_goto_w] = 5;
		kLengths[op_jsr_w] = 5;
		// Switch lengths depend on alignment and wide on the opcode that follows it, so
		// instructionLength computes them.
		kLengths[op_tableswitch] = 0;
		kLengths[op_lookupswitch] = 0;
		kLengths[op_wide] = 0;
	}

	private final DGConstantPool fConstantPool;
	private final ICompilerLog fLog;
	/**
	 * Set after construction through setMethod; substituteObjrefResult reads its descriptor and
	 * substituteClassAllocation its name and class, while logs receive it as given.
	 */
	private DGMethod fMethod;

	/**
	 * Both limits grow as code is inserted; they reach the output only when the body is
	 * reassembled.
	 */
	private int fMaxStack;
	private int fMaxLocals;
	/**
	 * The bytes as read; isComplex and getInvocations scan these, so they never see inserted code.
	 */
	private final byte[] fCode;
	private final int[] fExceptionTable;	// 4 values per entry, as read
	private final DGAttributes fAttributes;

	/**
	 * True once anything differs from the bytes read; write then lays the code out anew.
	 */
	private boolean fModified;

	// The decoded form, built on the first change. fInstructions ends with an end marker.
	private List fInstructions;
	private List fHandlers;
	private Map fLineTables;		// DGAttribute -> List of LineEntry
	private Map fVariableTables;	// DGAttribute -> List of VariableEntry
	/**
	 * One local slot shared by every event report in this method, -1 until getNoticedObjectLocal
	 * reserves it.
	 */
	private int fLocalNoticedObject = -1;

	/**
	 * Parses the attribute body read by DGAttribute.createAttribute.
	 */
	public DGCode(DGConstantPool constantPool, int nameIndex, String name, byte[] data, ICompilerLog log)
		throws DGClassLoadingException, IOException
	{
		super(nameIndex, name, data);
		fConstantPool = constantPool;
		fLog = log;

		// The body passed in starts directly at max_stack.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		fMaxStack = in.readUnsignedShort();
		fMaxLocals = in.readUnsignedShort();
		fCode = new byte[in.readInt()];
		in.readFully(fCode);
		// Entries are kept flat, four u2 values each, and become Handler objects only when the
		// model is built.
		fExceptionTable = new int[in.readUnsignedShort() * 4];
		for (int i = 0; i < fExceptionTable.length; i++)
			fExceptionTable[i] = in.readUnsignedShort();
		// The remaining bytes hold the nested attributes, including the line and variable tables
		// that buildModel decodes later.
		fAttributes = new DGAttributes(constantPool, in, log);
	}

	/**
	 * A new code attribute with no exception table and no nested attributes.
	 */
	public DGCode(DGConstantPool constantPool, int nameIndex, String name, int maxStack, int maxLocals, byte[] code)
	{
		super(nameIndex, name, null);
		fConstantPool = constantPool;
		fLog = new NullCompilerLog();
		fMaxStack = maxStack;
		fMaxLocals = maxLocals;
		fCode = code;
		fExceptionTable = new int[0];
		fAttributes = new DGAttributes(constantPool);
		// Marked modified so that the first write assembles a body, since there are no read bytes
		// to reuse.
		fModified = true;
	}

	public void setMethod(DGMethod method)
	{
		fMethod = method;
	}

	public DGMethod getMethod()
	{
		return fMethod;
	}

	public DGConstantPool getConstantPool()
	{
		return fConstantPool;
	}

	/**
	 * Reserves a new one-slot local variable and returns its index.
	 */
	public int addLocal()
	{
		// Slots are handed out past the current maximum, so a new slot never overlaps a local the
		// code already uses; the old maximum becomes the new slot's index.
		fModified = true;
		return fMaxLocals++;
	}

	public void bumpMaxStack(int stackBump)
	{
		fMaxStack += stackBump;
		fModified = true;
	}

	/**
	 * A method is complex when its code branches, switches or calls another method: straight-line
	 * code such as an accessor is not.
	 */
	public boolean isComplex()
	{
		// Scans the code as read; an opcode whose length is unknown or invalid ends the scan with
		// false.
		int pc = 0;
		while (pc < fCode.length)
		{
			int op = fCode[pc] & 0xff;
			if (isBranch(op) || op == op_tableswitch || op == op_lookupswitch || isInvoke(op))
				return true;
			int length = instructionLength(fCode, pc);
			if (length <= 0)
				return false;
			pc += length;
		}
		return false;
	}

	/**
	 * The methods this code calls, as FullyQualifiedMethodName, in code order.
	 */
	public List getInvocations() throws DGClassModificationException
	{
		List invocations = new ArrayList();
		int pc = 0;
		while (pc < fCode.length)
		{
			int op = fCode[pc] & 0xff;
			int length = instructionLength(fCode, pc);
			if (length <= 0)
				throw new DGClassModificationException();
			// invokedynamic is skipped because its operand does not name a method reference.
			if (isInvoke(op) && op != op_xxx_unused_xxx)
			{
				// The two bytes after the opcode hold the method reference index, whose class,
				// name and descriptor are combined into one qualified name.
				int cpi = readUnsignedShort(fCode, pc + 1);
				try
				{
					invocations.add(new FullyQualifiedMethodName(
							ClassName.getClassName(fConstantPool.getMethodClass(cpi)),
							MethodName.getMethodNameWithDescriptor(fConstantPool.getMethodName(cpi) + fConstantPool.getMethodType(cpi))));
				}
				catch (ClassFileException cfe)
				{
					throw new DGClassModificationException();
				}
			}
			pc += length;
		}
		return invocations;
	}

	//------------------------------------------------------------------------
	// writing

	public void write(DataOutputStream out) throws IOException
	{
		// After assembly fModified is cleared, and later writes reuse fAttribData until another
		// change sets it again; the model is kept, so the next assembly starts from the current
		// instructions.
		if (fModified)
		{
			try
			{
				// Failures while assembling are reported as IOException, the only checked
				// exception write declares.
				fAttribData = assembleBody();
			}
			catch (DGClassModificationException dgcme)
			{
				throw new IOException(dgcme.getMessage());
			}
			fModified = false;
		}
		super.write(out);
	}

	private byte[] assembleBody() throws DGClassModificationException, IOException
	{
		// A DGCode created from raw bytes and never otherwise changed has no model yet, so its
		// code is decoded here from fCode.
		buildModel();
		int codeLength = layout();
		// The class file format keeps code_length below 65536, and every pc below is written as a
		// u2.
		if (codeLength > 0xFFFF)
			throw new DGClassModificationException();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream(codeLength + 64);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(fMaxStack);
		out.writeShort(fMaxLocals);
		out.writeInt(codeLength);
		// The end marker writes nothing, so the whole list can be iterated without skipping it.
		for (int i = 0; i < fInstructions.size(); i++)
			((Instruction) fInstructions.get(i)).write(out);

		out.writeShort(fHandlers.size());
		for (int i = 0; i < fHandlers.size(); i++)
		{
			Handler handler = (Handler) fHandlers.get(i);
			// A handler end may be the end marker, whose pc equals the code length, giving an
			// exclusive end past the last instruction.
			out.writeShort(handler.fStart.fPc);
			out.writeShort(handler.fEnd.fPc);
			out.writeShort(handler.fHandler.fPc);
			out.writeShort(handler.fCatchType);
		}

		List attributes = fAttributes.getAttributes();
		// The count is taken first so that attributes_count leaves out the dropped StackMapTable.
		int count = 0;
		for (int i = 0; i < attributes.size(); i++)
		{
			if (!((DGAttribute) attributes.get(i)).getName().equals(kStackMapTableName))
				count++;
		}
		out.writeShort(count);
		for (int i = 0; i < attributes.size(); i++)
		{
			DGAttribute attribute = (DGAttribute) attributes.get(i);
			if (attribute.getName().equals(kStackMapTableName))
				continue;
			// Debug tables decoded by buildModel are regenerated with the new pcs; every other
			// nested attribute is written unchanged.
			if (fLineTables.containsKey(attribute))
				writeLineTable(out, attribute, (List) fLineTables.get(attribute));
			else if (fVariableTables.containsKey(attribute))
				writeVariableTable(out, attribute, (List) fVariableTables.get(attribute));
			else
				attribute.write(out);
		}
		out.flush();
		return bytes.toByteArray();
	}

	private void writeLineTable(DataOutputStream out, DGAttribute attribute, List entries) throws IOException
	{
		out.writeShort(attribute.fCPI_name);
		// The attribute length is the u2 count plus four bytes per entry; for example, three
		// entries give 14.
		out.writeInt(2 + 4 * entries.size());
		out.writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++)
		{
			LineEntry entry = (LineEntry) entries.get(i);
			out.writeShort(entry.fStart.fPc);
			out.writeShort(entry.fLine);
		}
	}

	private void writeVariableTable(DataOutputStream out, DGAttribute attribute, List entries) throws IOException
	{
		out.writeShort(attribute.fCPI_name);
		// Each entry takes ten bytes (start, length, name, descriptor and slot), so two entries
		// give 22.
		out.writeInt(2 + 10 * entries.size());
		out.writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++)
		{
			VariableEntry entry = (VariableEntry) entries.get(i);
			out.writeShort(entry.fStart.fPc);
			// The length is recomputed from the current pcs of both ends, so code inserted inside
			// a variable's range lengthens it.
			out.writeShort(entry.fEnd.fPc - entry.fStart.fPc);
			out.writeShort(entry.fCPI_name);
			out.writeShort(entry.fCPI_descriptor);
			out.writeShort(entry.fIndex);
		}
	}

	/**
	 * Gives every instruction its pc, widening each branch whose offset does not fit in 16 bits
	 * until none is left. Returns the code length.
	 */
	private int layout()
	{
		// Sizes depend on the pcs assigned, because switch padding and widened branches change
		// length, so passes repeat until one widens nothing. Widening only ever turns fWide on, so
		// each pass either returns or adds a wide branch, and the loop ends.
		while (true)
		{
			int pc = 0;
			for (int i = 0; i < fInstructions.size(); i++)
			{
				Instruction instruction = (Instruction) fInstructions.get(i);
				instruction.fPc = pc;
				pc += instruction.size(pc);
			}
			boolean widened = false;
			for (int i = 0; i < fInstructions.size(); i++)
			{
				Instruction instruction = (Instruction) fInstructions.get(i);
				if (instruction.fTarget != null && !instruction.fWide)
				{
					// Offsets are measured from the branch's own pc, as the JVM measures them.
					int offset = instruction.fTarget.fPc - instruction.fPc;
					// A short branch whose offset falls outside the range bounded by DGByteCode's
					// two-byte thresholds is marked wide for the next pass.
					if (offset < DGByteCode.kTwoByteNegativeSignedThreshold || offset >= DGByteCode.kTwoBytePositiveSignedThreshold)
					{
						instruction.fWide = true;
						widened = true;
					}
				}
			}
			if (!widened)
				return pc;
		}
	}

	//------------------------------------------------------------------------
	// decoding

	/**
	 * Decodes the code as read, and the tables that point into it, into the instruction list.
	 */
	private void buildModel() throws DGClassModificationException
	{
		// The model is built once; later calls reuse it, so changes accumulate across calls.
		if (fInstructions != null)
			return;

		Map byPc = new HashMap();
		// byPc maps each old pc, including the code length itself, to its instruction; every table
		// entry must land on one of them or decoding fails.
		List instructions = decode(fCode, byPc);

		fHandlers = new ArrayList();
		for (int i = 0; i < fExceptionTable.length; i += 4)
		{
			// Start, end and handler pcs become instruction references so that inserts move them
			// along with the code; catch_type stays a pool index.
			fHandlers.add(new Handler(at(byPc, fExceptionTable[i]), at(byPc, fExceptionTable[i + 1]),
					at(byPc, fExceptionTable[i + 2]), fExceptionTable[i + 3]));
		}

		fLineTables = new HashMap();
		fVariableTables = new HashMap();
		try
		{
			List attributes = fAttributes.getAttributes();
			for (int i = 0; i < attributes.size(); i++)
			{
				DGAttribute attribute = (DGAttribute) attributes.get(i);
				// Only the named debug tables are decoded; other nested attributes keep their
				// bytes.
				if (attribute.getName().equals(DGLineNumberTable.kLineNumberTableName))
					fLineTables.put(attribute, readLineTable(attribute.fAttribData, byPc));
				else if (attribute.getName().equals(kLocalVariableTableName)
						|| attribute.getName().equals(kLocalVariableTypeTableName))
					fVariableTables.put(attribute, readVariableTable(attribute.fAttribData, byPc));
			}
		}
		catch (IOException ioe)
		{
			throw new DGClassModificationException();
		}
		// Assigned last, so a failure above leaves the model unbuilt and the next call decodes
		// again from the start.
		fInstructions = instructions;
	}

	private List readLineTable(byte[] data, Map byPc) throws IOException, DGClassModificationException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readUnsignedShort();
		List entries = new ArrayList(count);
		for (int i = 0; i < count; i++)
		{
			LineEntry entry = new LineEntry();
			entry.fStart = at(byPc, in.readUnsignedShort());
			entry.fLine = in.readUnsignedShort();
			entries.add(entry);
		}
		return entries;
	}

	private List readVariableTable(byte[] data, Map byPc) throws IOException, DGClassModificationException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int count = in.readUnsignedShort();
		List entries = new ArrayList(count);
		for (int i = 0; i < count; i++)
		{
			VariableEntry entry = new VariableEntry();
			int start = in.readUnsignedShort();
			entry.fStart = at(byPc, start);
			// Entries store a length, so the end pc is start plus length; it may equal the code
			// length and resolve to the end marker.
			entry.fEnd = at(byPc, start + in.readUnsignedShort());
			entry.fCPI_name = in.readUnsignedShort();
			entry.fCPI_descriptor = in.readUnsignedShort();
			entry.fIndex = in.readUnsignedShort();
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * A pc that does not start an instruction is rejected, since it has no place in the rebuilt
	 * code.
	 */
	private static Instruction at(Map byPc, int pc) throws DGClassModificationException
	{
		Instruction instruction = (Instruction) byPc.get(new Integer(pc));
		if (instruction == null)
			throw new DGClassModificationException();
		return instruction;
	}

	/**
	 * Decodes code into instructions followed by an end marker, resolving branch and switch
	 * targets; byPc receives every instruction under its pc. Used for the code read and for the
	 * code inserted, whose branches may only target its own instructions.
	 */
	private static List decode(byte[] code, Map byPc) throws DGClassModificationException
	{
		List instructions = new ArrayList();
		int pc = 0;
		while (pc < code.length)
		{
			int length = instructionLength(code, pc);
			// Stops on an unknown opcode and on an instruction that would run past the array end.
			if (length <= 0 || pc + length > code.length)
				throw new DGClassModificationException();
			Instruction instruction = new Instruction();
			instruction.fOpcode = code[pc] & 0xff;
			instruction.fOldPc = pc;
			int op = instruction.fOpcode;
			if (isBranch(op))
			{
				// Wide jumps are stored as their short opcode with fWide set, so layout and write
				// treat every branch alike, and they stay wide; short offsets are cast to short so
				// that backward jumps come out negative.
				if (op == op_goto_w || op == op_jsr_w)
				{
					instruction.fOpcode = (op == op_goto_w) ? op_goto : op_jsr;
					instruction.fWide = true;
					instruction.fTargetPc = pc + readInt(code, pc + 1);
				}
				else
					instruction.fTargetPc = pc + (short) readUnsignedShort(code, pc + 1);
			}
			else if (op == op_tableswitch || op == op_lookupswitch)
			{
				// Switch operands start at the next multiple of four after the opcode; for
				// example, a switch at pc 5 has two pad bytes and its default offset at pc 8.
				int base = pc + 1 + (3 - (pc % 4));
				instruction.fDefaultPc = pc + readInt(code, base);
				int count;
				if (op == op_tableswitch)
				{
					instruction.fLow = readInt(code, base + 4);
					// A tableswitch has one target for each value from low to high, so low 3 and
					// high 5 give three targets.
					count = readInt(code, base + 8) - instruction.fLow + 1;
					base += 12;
				}
				else
				{
					count = readInt(code, base + 4);
					instruction.fKeys = new int[count];
					base += 8;
				}
				instruction.fTargetPcs = new int[count];
				for (int i = 0; i < count; i++)
				{
					if (op == op_lookupswitch)
					{
						instruction.fKeys[i] = readInt(code, base);
						base += 4;
					}
					// All switch offsets are relative to the switch opcode's pc, not to the
					// operand.
					instruction.fTargetPcs[i] = pc + readInt(code, base);
					base += 4;
				}
			}
			else
			{
				// Instructions without targets keep their exact bytes, including any wide prefix,
				// and are written back unchanged.
				instruction.fBytes = new byte[length];
				System.arraycopy(code, pc, instruction.fBytes, 0, length);
			}
			instructions.add(instruction);
			byPc.put(new Integer(pc), instruction);
			pc += length;
		}
		// The end marker stands at the code length so that exclusive ends of exception and
		// variable ranges reaching the last byte have an instruction to refer to; it has no bytes
		// and size 0.
		Instruction end = new Instruction();
		end.fOpcode = -1;
		end.fOldPc = pc;
		instructions.add(end);
		byPc.put(new Integer(pc), end);

		// Targets are resolved in a second pass because forward branches refer to instructions
		// that have not been decoded yet.
		for (int i = 0; i < instructions.size(); i++)
		{
			Instruction instruction = (Instruction) instructions.get(i);
			if (isBranch(instruction.fOpcode))
				instruction.fTarget = at(byPc, instruction.fTargetPc);
			else if (instruction.fTargetPcs != null)
			{
				instruction.fDefault = at(byPc, instruction.fDefaultPc);
				instruction.fTargets = new Instruction[instruction.fTargetPcs.length];
				for (int t = 0; t < instruction.fTargets.length; t++)
					instruction.fTargets[t] = at(byPc, instruction.fTargetPcs[t]);
			}
		}
		return instructions;
	}

	/**
	 * The instructions of inserted code, without the end marker.
	 */
	private static List decodeInserted(byte[] code) throws DGClassModificationException
	{
		List instructions = decode(code, new HashMap());
		// The marker is dropped because the snippet is spliced into a list that already has one; a
		// branch to it would leave the snippet and has nothing to refer to once spliced, so it is
		// refused.
		Instruction end = (Instruction) instructions.remove(instructions.size() - 1);
		for (int i = 0; i < instructions.size(); i++)
		{
			Instruction instruction = (Instruction) instructions.get(i);
			if (instruction.fTarget == end || instruction.fDefault == end)
				throw new DGClassModificationException();
			// An fOldPc of -1 marks the instruction as inserted, which lineOf and
			// insertStaticMethodCallAtOpcode rely on.
			instruction.fOldPc = -1;
		}
		return instructions;
	}

	private static int instructionLength(byte[] code, int pc)
	{
		int op = code[pc] & 0xff;
		if (op == op_tableswitch || op == op_lookupswitch)
		{
			// If the fixed switch header would pass the array end, -1 tells callers to stop.
			int base = pc + 1 + (3 - (pc % 4));
			if (base + 12 > code.length)
				return -1;
			if (op == op_tableswitch)
				return base - pc + 12 + 4 * (readInt(code, base + 8) - readInt(code, base + 4) + 1);
			// A lookupswitch has default and npairs, then eight bytes per key and offset pair.
			return base - pc + 8 + 8 * readInt(code, base + 4);
		}
		if (op == op_wide)
		{
			if (pc + 1 >= code.length)
				return -1;
			// wide iinc carries a two-byte index and a two-byte constant; every other wide form
			// carries only a two-byte index.
			return ((code[pc + 1] & 0xff) == op_iinc) ? 6 : 4;
		}
		return kLengths[op];
	}

	private static boolean isBranch(int op)
	{
		// goto_w and jsr_w count as branches so that decoding recognises them before turning them
		// into goto and jsr.
		return (op >= op_ifeq && op <= op_jsr) || op == op_ifnull || op == op_ifnonnull
				|| op == op_goto_w || op == op_jsr_w;
	}

	private static boolean isInvoke(int op)
	{
		// The range covers invokevirtual, invokespecial, invokestatic, invokeinterface and
		// op_xxx_unused_xxx.
		return op >= op_invokevirtual && op <= op_xxx_unused_xxx;
	}

	private static boolean isReturn(int op)
	{
		return op >= op_ireturn && op <= op_return;
	}

	private static int readUnsignedShort(byte[] code, int at)
	{
		return ((code[at] & 0xff) << 8) | (code[at + 1] & 0xff);
	}

	private static int readInt(byte[] code, int at)
	{
		// Big-endian signed int: after shifting, the top bit of the high half becomes the sign.
		return (readUnsignedShort(code, at) << 16) | readUnsignedShort(code, at + 2);
	}

	//------------------------------------------------------------------------
	// changing the code

	/**
	 * Inserts code in front of position, the index of an instruction in fInstructions. With
	 * takePlace, the code takes the place of that instruction: every branch, exception range,
	 * handler, line and local variable entry that began at it begins at the code instead.
	 * Otherwise they keep beginning at the instruction, so a jump to it skips the code. Returns the
	 * inserted instructions.
	 */
	private List insertAt(int position, byte[] code, boolean takePlace) throws DGClassModificationException
	{
		List inserted = decodeInserted(code);
		if (inserted.isEmpty())
			return inserted;
		// The instruction is fetched before the splice moves it back by the snippet's size.
		Instruction old = (Instruction) fInstructions.get(position);
		fInstructions.addAll(position, inserted);
		// Redirecting to the snippet's first instruction makes everything that reached the old
		// instruction run the snippet first; the snippet's own branches are unaffected, since they
		// only target its own instructions.
		if (takePlace)
			redirect(old, (Instruction) inserted.get(0));
		fModified = true;
		return inserted;
	}

	private void redirect(Instruction from, Instruction to)
	{
		// Scans all instructions, including the snippet just spliced in.
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			if (instruction.fTarget == from)
				instruction.fTarget = to;
			if (instruction.fTargets != null)
			{
				if (instruction.fDefault == from)
					instruction.fDefault = to;
				for (int t = 0; t < instruction.fTargets.length; t++)
				{
					if (instruction.fTargets[t] == from)
						instruction.fTargets[t] = to;
				}
			}
		}
		for (int i = 0; i < fHandlers.size(); i++)
		{
			Handler handler = (Handler) fHandlers.get(i);
			if (handler.fStart == from)
				handler.fStart = to;
			// An exception range that ended at the old instruction now ends at the snippet, so the
			// snippet lies outside that range.
			if (handler.fEnd == from)
				handler.fEnd = to;
			if (handler.fHandler == from)
				handler.fHandler = to;
		}
		// The loop runs over copies of the map values, while the entries themselves are changed in
		// place.
		List lineTables = new ArrayList(fLineTables.values());
		for (int t = 0; t < lineTables.size(); t++)
		{
			List entries = (List) lineTables.get(t);
			for (int i = 0; i < entries.size(); i++)
			{
				LineEntry entry = (LineEntry) entries.get(i);
				if (entry.fStart == from)
					entry.fStart = to;
			}
		}
		List variableTables = new ArrayList(fVariableTables.values());
		for (int t = 0; t < variableTables.size(); t++)
		{
			List entries = (List) variableTables.get(t);
			for (int i = 0; i < entries.size(); i++)
			{
				VariableEntry entry = (VariableEntry) entries.get(i);
				if (entry.fStart == from)
					entry.fStart = to;
				// A variable range that ended at the old instruction also ends at the snippet
				// instead.
				if (entry.fEnd == from)
					entry.fEnd = to;
			}
		}
	}

	/**
	 * Inserts code in front of each instruction of the list, taking its place.
	 */
	private void insertBeforeEach(List instructions, byte[] code) throws DGClassModificationException
	{
		// Each position is looked up again for every insert because earlier inserts shift indices;
		// indexOf matches by identity, since Instruction does not override equals.
		for (int i = 0; i < instructions.size(); i++)
			insertAt(fInstructions.indexOf(instructions.get(i)), code, true);
	}

	/**
	 * The instructions of the code as it stands that have the opcode.
	 */
	private List findOpcode(int opcode)
	{
		List found = new ArrayList();
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			if (instruction.fOpcode == opcode)
				found.add(instruction);
		}
		return found;
	}

	/**
	 * The source line of an instruction of the code as read, or 0.
	 */
	private int lineOf(Instruction instruction)
	{
		int line = 0;
		int best = -1;
		List lineTables = new ArrayList(fLineTables.values());
		for (int t = 0; t < lineTables.size(); t++)
		{
			List entries = (List) lineTables.get(t);
			for (int i = 0; i < entries.size(); i++)
			{
				LineEntry entry = (LineEntry) entries.get(i);
				int start = entry.fStart.fOldPc;
				if (start >= 0 && start <= instruction.fOldPc && start > best)
				{
					best = start;
					line = entry.fLine;
				}
			}
		}
		return line;
	}

	/**
	 * Inserts code at the start of the method. Jumps to the first instruction, exception ranges
	 * and line entries keep pointing at the original code, so the inserted code runs once.
	 */
	public void insertCode(byte[] code) throws DGClassModificationException
	{
		buildModel();
		// Position 0 without takePlace puts the snippet before the first instruction, but nothing
		// is redirected to it.
		insertAt(0, code, false);
	}

	/**
	 * Widens every jump whose offset is at least minOffsetToWiden in size, leaving room for code
	 * inserted later. Code with no such jump is left as it was read.
	 */
	public void widenJumpOffsets(int minOffsetToWiden) throws DGClassModificationException
	{
		buildModel();
		// Layout fills in current pcs, since offsets are known only after it.
		layout();
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			if (instruction.fTarget != null && !instruction.fWide
					&& Math.abs(instruction.fTarget.fPc - instruction.fPc) >= minOffsetToWiden)
			{
				// The offset magnitude is compared in both directions, and the flag stays set, so
				// layout keeps these jumps wide.
				instruction.fWide = true;
				fModified = true;
			}
		}
	}

	/**
	 * Wraps the method in a tracer: the begin code runs first, the exit code runs before every
	 * return, and a catch-all handler over the original code runs the catch code, which reports
	 * and rethrows. The exit code is left outside the catch-all, so a trace is finished once.
	 */
	public void setMethodTracer(IJavaMethodTracerInstance tracerInstance)
		throws DGClassModificationException, IOException
	{
		buildModel();
		// Begin first: it chooses the tracer local that the catch and exit code read.
		DGByteCode begin = tracerInstance.IMethodTracerInstance_getBeginByteCode();
		DGByteCode catchCode = tracerInstance.IMethodTracerInstance_getCatchByteCode();
		// Each snippet runs at its own point, so stack needs are kept as a running maximum rather
		// than added together; the catch code gets one more slot for the caught exception.
		int maxStack = Math.max(fMaxStack, begin.getMaxStackSlotsUsed());
		maxStack = Math.max(maxStack, 1 + catchCode.getMaxStackSlotsUsed());

		Set exitCode = new HashSet();
		List returns = new ArrayList();
		// Returns are collected first so that the list being scanned does not change while exit
		// code is inserted.
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			if (isReturn(instruction.fOpcode))
				returns.add(instruction);
		}
		for (int i = 0; i < returns.size(); i++)
		{
			Instruction ret = (Instruction) returns.get(i);
			DGByteCode exit = tracerInstance.IMethodTracerInstance_getMethodExitByteCode(ret.fOpcode);
			// takePlace makes jumps to the return run the exit code too; the snippet's
			// instructions are remembered so that the catch-all ranges can leave them out.
			exitCode.addAll(insertAt(fInstructions.indexOf(ret), exit.getByteCode(), true));
			// the value returned and its copy lie under the exit code
			int valueSlots = (ret.fOpcode == op_lreturn || ret.fOpcode == op_dreturn) ? 2
					: (ret.fOpcode == op_return ? 0 : 1);
			// For example, lreturn reserves 2 × 2 = 4 slots for the long and its copy, plus the
			// exit code's own need.
			maxStack = Math.max(maxStack, 2 * valueSlots + exit.getMaxStackSlotsUsed());
		}

		// The first original instruction is taken before the begin code goes in front of it, so
		// the catch-all starts after the begin code.
		Instruction firstOriginal = (Instruction) fInstructions.get(0);
		insertAt(0, begin.getByteCode(), false);
		// This is the index of the end marker, so the catch code goes after all original code and
		// is reached only through the handler.
		int end = fInstructions.size() - 1;
		List handlerCode = insertAt(end, catchCode.getByteCode(), false);
		Instruction handlerStart = (Instruction) handlerCode.get(0);

		// one catch-all range for each run of original code between exit codes
		List catchAll = new ArrayList();
		Instruction runStart = null;
		// Walks from the first original instruction to the handler start; each maximal run of
		// instructions outside the exit code becomes one range that ends at the instruction
		// breaking it, and catch type 0 catches any throwable.
		for (int i = fInstructions.indexOf(firstOriginal); ; i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			boolean inRun = instruction != handlerStart && !exitCode.contains(instruction);
			if (inRun && runStart == null)
				runStart = instruction;
			else if (!inRun && runStart != null)
			{
				catchAll.add(new Handler(runStart, instruction, handlerStart, 0));
				runStart = null;
			}
			if (instruction == handlerStart)
				break;
		}
		// The new ranges go after the existing ones, and the JVM searches the table in order, so
		// the method's own handlers are tried before the catch-all.
		fHandlers.addAll(catchAll);
		fMaxStack = maxStack;
		fModified = true;
	}

	/**
	 * Calls a static method in front of every instruction with the opcode in the code as read, not
	 * in code inserted before (such as a tracer's rethrow); the constants are its arguments, after a
	 * copy of the stack top when passStackTopAsParam.
	 */
	public void insertStaticMethodCallAtOpcode(int opcode, int cpiMethodRef, int[] cpiParams, boolean passStackTopAsParam)
		throws DGClassModificationException, IOException
	{
		buildModel();
		List found = findOpcode(opcode);
		// Walks backwards so that removals do not shift entries not yet checked.
		for (int i = found.size() - 1; i >= 0; i--)
		{
			if (((Instruction) found.get(i)).fOldPc < 0)
				found.remove(i);
		}
		if (found.isEmpty())
			return;
		StaticMethodCallByteCode call = new StaticMethodCallByteCode(cpiMethodRef, cpiParams, passStackTopAsParam);
		insertBeforeEach(found, call.getByteCode());
		// The stack need is added to the old maximum once, not once per call site.
		bumpMaxStack(call.getMaxStackSlotsUsed());
		for (int i = 0; i < found.size(); i++)
			logInstrumentation((Instruction) found.get(i), cpiMethodRef);
	}

	/**
	 * Calls a static method at the start of every catch handler, with the caught exception and
	 * the constants as arguments. Handlers of finally and synchronized blocks, which catch any
	 * exception only to rethrow it, are left alone.
	 */
	public void insertStaticMethodCallAtCatch(int cpiMethodRef, int[] cpiParams)
		throws DGClassModificationException, IOException
	{
		buildModel();
		List handlers = new ArrayList();
		for (int i = 0; i < fHandlers.size(); i++)
		{
			Handler handler = (Handler) fHandlers.get(i);
			// Entries of catch type 0 are skipped, and a handler shared by several ranges is
			// instrumented once.
			if (handler.fCatchType != 0 && !handlers.contains(handler.fHandler))
				handlers.add(handler.fHandler);
		}
		if (handlers.isEmpty())
			return;
		// At a handler's start the stack top is the caught exception, so it is passed along to the
		// call.
		StaticMethodCallByteCode call = new StaticMethodCallByteCode(cpiMethodRef, cpiParams, true);
		insertBeforeEach(handlers, call.getByteCode());
		bumpMaxStack(call.getMaxStackSlotsUsed());
		for (int i = 0; i < handlers.size(); i++)
			logInstrumentation((Instruction) handlers.get(i), cpiMethodRef);
	}

	private void logInstrumentation(Instruction instruction, int cpiMethodRef)
	{
		fLog.ICompilerLog_logInstrumentation(fMethod, lineOf(instruction),
				fConstantPool.getMethodClass(cpiMethodRef) + "." + fConstantPool.getMethodName(cpiMethodRef));
	}

	/**
	 * Passes this to the static method before every return of the constructor.
	 */
	public void insertStaticMethodCallAtConstructorFinish(String className, String methodName, String methodDescriptor)
		throws DGClassModificationException, IOException
	{
		buildModel();
		int cpiMethod = fConstantPool.addMethodReferenceIfNecessary(className, methodName, methodDescriptor);
		// Local 0 holds this in an instance method, so the call receives the constructed object.
		LoadLocalObjectAndInvokeStaticMethodByteCode call = new LoadLocalObjectAndInvokeStaticMethodByteCode(cpiMethod, 0);
		// Only plain return is instrumented, the only return a void constructor can execute.
		insertBeforeEach(findOpcode(op_return), call.getByteCode());
		bumpMaxStack(call.getMaxStackSlotsUsed());
	}

	/**
	 * Makes the code allocate the substitute class where it allocated the class: each new, and
	 * the constructor call that completes it, is redirected. A constructor's call to its
	 * superclass constructor is not an allocation and stays.
	 */
	public void substituteClassAllocation(int cpiClass, int cpiSubstituteClass) throws DGClassModificationException
	{
		buildModel();
		String className = fConstantPool.getClassName(cpiClass);
		String substituteName = fConstantPool.getClassName(cpiSubstituteClass);
		// Inside a constructor, calls to <init> are filtered further because one of them is the
		// constructor's own chain call.
		boolean inConstructor = fMethod != null && fMethod.getName().equals("<init>");
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			// getOperand reads the two-byte class index that follows new.
			if (instruction.fOpcode == op_new && instruction.getOperand() == cpiClass)
			{
				instruction.setOperand(cpiSubstituteClass);
				fLog.ICompilerLog_logClassSubstitution(fMethod, lineOf(instruction), className, substituteName);
				fModified = true;
			}
			else if (instruction.fOpcode == op_invokespecial)
			{
				int cpiMethod = instruction.getOperand();
				if (fConstantPool.getMethodClass(cpiMethod).equals(className)
						&& fConstantPool.getMethodName(cpiMethod).equals("<init>")
						&& (!inConstructor || fConstantPool.isConstructorCall(cpiMethod, fMethod.getDGClass().getSuperClassCPI())))
				{
					// Outside a constructor every <init> call on the class is redirected; inside
					// one, only calls that isConstructorCall accepts against the superclass index
					// are redirected. The replacement keeps the original constructor descriptor,
					// so the substitute needs a constructor with that signature.
					instruction.setOperand(fConstantPool.addMethodReferenceIfNecessary(substituteName, "<init>",
							fConstantPool.getMethodType(cpiMethod)));
					fModified = true;
				}
			}
		}
	}

	/**
	 * Passes every object the method returns through the static method, whose result is returned
	 * instead, cast back to the method's return type when the method's result type differs.
	 */
	public void substituteObjrefResult(String className, String methodName, String methodDescriptor)
		throws DGClassModificationException, IOException
	{
		buildModel();
		int cpiMethod = fConstantPool.addMethodReferenceIfNecessary(className, methodName, methodDescriptor);
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		// The snippet is assembled as one byte array, the call followed by an optional cast, and
		// inserted before each areturn.
		code.write(new StaticMethodCallByteCode(cpiMethod, new int[0], false).getByteCode());
		String returnType = returnTypeOf(fMethod.getTypeDescriptor());
		// A cast is added only when the two return descriptors differ; for example, a static
		// method returning Ljava/lang/Object; used on a method returning Ljava/lang/String; gets
		// checkcast java/lang/String.
		if (!returnTypeOf(methodDescriptor).equals(returnType))
		{
			int cpiCast = fConstantPool.addClassReferenceIfNecessary(castName(returnType));
			code.write(op_checkcast);
			code.write(cpiCast >> 8);
			code.write(cpiCast);
		}
		insertBeforeEach(findOpcode(op_areturn), code.toByteArray());
		fLog.ICompilerLog_logSubstituteResult(fMethod, className + "." + methodName + methodDescriptor);
	}

	/**
	 * Passes every object the method returns, with this (or null) and the substituter name, to the
	 * agent entry point, and returns its result cast to the original return type. Methods that
	 * return no reference are left alone.
	 */
	public void substituteResultByNamedProxy(ClassName agentEntryClass, String substituterMethod, String signature,
			String substituterName, String originalReturnSignature, boolean canProvideSampleObject)
		throws DGClassModificationException, IOException
	{
		// Primitive and void returns stop here before anything is decoded, so such code stays as
		// read.
		if (!originalReturnSignature.startsWith("L") && !originalReturnSignature.startsWith("["))
			return;
		buildModel();
		int cpiMethod = fConstantPool.addMethodReferenceIfNecessary(agentEntryClass.toString(), substituterMethod, signature);
		int[] cpiParams = { fConstantPool.addStringIfNecessary(substituterName) };
		int cpiCast = fConstantPool.addClassReferenceIfNecessary(castName(originalReturnSignature));
		StaticMethodCallByteCodeWithCastResult call = new StaticMethodCallByteCodeWithCastResult(cpiMethod, cpiParams,
				cpiCast, canProvideSampleObject, false);
		List returns = findOpcode(op_areturn);
		insertBeforeEach(returns, call.getByteCode());
		// The stack is bumped only when a call site exists, because bumpMaxStack also marks the
		// code modified.
		if (!returns.isEmpty())
			bumpMaxStack(call.getMaxStackSlotsUsed());
		fLog.ICompilerLog_logSubstituteResult(fMethod, substituterName);
	}

	private static String returnTypeOf(String methodDescriptor)
	{
		// Everything after ')' is the return descriptor, so (I)Ljava/lang/String; gives
		// Ljava/lang/String;.
		return methodDescriptor.substring(methodDescriptor.indexOf(')') + 1);
	}

	/**
	 * The name a class constant gives a reference type: the internal name of a class, the
	 * descriptor of an array.
	 */
	private static String castName(String typeDescriptor)
	{
		if (typeDescriptor.startsWith("L"))
			return typeDescriptor.substring(1, typeDescriptor.length() - 1);
		return typeDescriptor;
	}

	/**
	 * Reports every object stored into a field whose declared type the matcher accepts by name,
	 * after the store, through the agent's noticeEvent entry point.
	 */
	public void noticeFieldAssignments(ClassName agentEntryClass, IClassMatcher classesToNotice, ClassName eventNoticingClass)
		throws DGClassModificationException, IOException
	{
		buildModel();
		List stores = new ArrayList();
		for (int i = 0; i < fInstructions.size(); i++)
		{
			// The field's type descriptor decides, so array and primitive fields never match.
			Instruction instruction = (Instruction) fInstructions.get(i);
			if ((instruction.fOpcode == op_putfield || instruction.fOpcode == op_putstatic)
					&& matchesByName(classesToNotice, fConstantPool.getFieldType(instruction.getOperand())))
				stores.add(instruction);
		}
		for (int i = 0; i < stores.size(); i++)
		{
			Instruction store = (Instruction) stores.get(i);
			int cpiField = store.getOperand();
			String fieldClass = fConstantPool.getFieldClass(cpiField).replace('/', '.');
			String fieldName = fConstantPool.getFieldName(cpiField);
			// All reports share one local, reserved on the first matching store.
			int local = getNoticedObjectLocal();
			// the value stored is the top of the stack for both putfield and putstatic
			ByteArrayOutputStream save = new ByteArrayOutputStream();
			// dup leaves the value for the store while its copy goes into the local.
			save.write(op_dup);
			save.write(storeLocal(local));
			// takePlace makes branches to the store run the save first, so the saved value is
			// always the one stored.
			insertAt(fInstructions.indexOf(store), save.toByteArray(), true);
			NoticeEventByteCode notice = new NoticeEventByteCode(this, kFieldAssignmentEvent, fieldClass, fieldName,
					agentEntryClass, eventNoticingClass, local);
			// The report goes right after the store, at its index plus one, and nothing is
			// redirected to it, so it runs on the path that falls through the store.
			insertAt(fInstructions.indexOf(store) + 1, notice.getByteCode(), false);
			// One extra slot covers the dup on top of the report's own need.
			bumpMaxStack(notice.getMaxStackSlotsUsed() + 1);
			fLog.ICompilerLog_logNoticeFieldAssignment(fMethod, fieldClass, fieldName, eventNoticingClass);
		}
	}

	/**
	 * Reports every object of a class the matcher accepts by name once its constructor has
	 * returned, through the agent's noticeEvent entry point. Each new is paired with the next
	 * constructor call on its class that is not taken by a later new.
	 */
	public void noticeObjectCreations(ClassName agentEntryClass, IClassMatcher classesToNotice, ClassName eventNoticingClass)
		throws DGClassModificationException, IOException
	{
		buildModel();
		List pending = new ArrayList();	// class names of the news not yet completed, null if not noticed
		List completions = new ArrayList();
		List createdTypes = new ArrayList();
		for (int i = 0; i < fInstructions.size(); i++)
		{
			Instruction instruction = (Instruction) fInstructions.get(i);
			if (instruction.fOpcode == op_new)
			{
				String name = fConstantPool.getClassName(instruction.getOperand());
				// A new that is not noticed is recorded as an empty name, so it still pairs with
				// its constructor call and keeps later pairing aligned.
				pending.add(matchesByName(classesToNotice, "L" + name + ";") ? name : "");
			}
			else if (instruction.fOpcode == op_invokespecial && !pending.isEmpty())
			{
				int cpiMethod = instruction.getOperand();
				// Only the innermost pending new can complete next, because nested news complete
				// in reverse order: new A, new B, B.<init>, A.<init> pops B and then A.
				String last = (String) pending.get(pending.size() - 1);
				if (fConstantPool.getMethodName(cpiMethod).equals("<init>"))
				{
					String owner = fConstantPool.getMethodClass(cpiMethod);
					// An empty entry accepts any <init>; a named entry accepts only an <init> on
					// its own class.
					if (last.length() == 0 || last.equals(owner))
					{
						pending.remove(pending.size() - 1);
						if (last.length() > 0)
						{
							completions.add(instruction);
							createdTypes.add(owner.replace('/', '.'));
						}
					}
				}
			}
		}
		for (int i = 0; i < completions.size(); i++)
		{
			Instruction init = (Instruction) completions.get(i);
			String createdType = (String) createdTypes.get(i);
			int local = getNoticedObjectLocal();
			NoticeEventByteCode notice = new NoticeEventByteCode(this, kObjectCreationEvent, createdType, "",
					agentEntryClass, eventNoticingClass, local);
			ByteArrayOutputStream code = new ByteArrayOutputStream();
			code.write(op_dup);
			code.write(storeLocal(local));
			code.write(notice.getByteCode());
			// Inserted after the constructor call; dup and the store copy the stack top into the
			// local for the report and leave the stack as it was.
			insertAt(fInstructions.indexOf(init) + 1, code.toByteArray(), false);
			bumpMaxStack(notice.getMaxStackSlotsUsed() + 1);
			fLog.ICompilerLog_logNoticeObjectCreation(fMethod, createdType, eventNoticingClass);
		}
	}

	/**
	 * Whether the matcher accepts the class a field descriptor names; arrays, primitives and
	 * matchers that cannot match by name are not accepted.
	 */
	private static boolean matchesByName(IClassMatcher matcher, String fieldDescriptor)
	{
		// Only class types are accepted, and only by matchers that can match on names alone.
		if (!fieldDescriptor.startsWith("L") || !matcher.IClassMatcher_supportsNameMatching())
			return false;
		try
		{
			IClassName name = ClassName.getClassName(castName(fieldDescriptor));
			return matcher.IClassMatcher_matches(name);
		}
		catch (ClassFileException cfe)
		{
			// A name the class-name parser rejects counts as no match rather than failing the
			// instrumentation.
			return false;
		}
	}

	/**
	 * The local that holds the object being reported, added the first time it is needed.
	 */
	private int getNoticedObjectLocal()
	{
		if (fLocalNoticedObject < 0)
			fLocalNoticedObject = addLocal();
		return fLocalNoticedObject;
	}

	private static byte[] storeLocal(int local) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Picks the shortest astore form: local 2 becomes astore_2, local 5 becomes astore 5, and
		// local 300 becomes wide astore with a two-byte index.
		if (local < 4)
			bytes.write(op_astore_0 + local);
		else if (local < 256)
		{
			bytes.write(op_astore);
			bytes.write(local);
		}
		else
		{
			bytes.write(op_wide);
			bytes.write(op_astore);
			bytes.write(local >> 8);
			bytes.write(local);
		}
		return bytes.toByteArray();
	}

	//------------------------------------------------------------------------

	/**
	 * One instruction of the decoded code. Branches and switches keep their targets as
	 * instructions; every other instruction keeps its bytes.
	 */
	private static final class Instruction
	{
		int fOpcode;			// -1 for the end marker
		/**
		 * Set only for instructions without targets; getOperand and setOperand use its bytes 1 and
		 * 2.
		 */
		byte[] fBytes;
		Instruction fTarget;
		/**
		 * A wide branch is written as goto_w or jsr_w when unconditional, and otherwise as an
		 * inverted short branch over a goto_w.
		 */
		boolean fWide;
		/**
		 * The tableswitch low value; high is recomputed from the target count on write.
		 */
		int fLow;
		int[] fKeys;
		Instruction fDefault;
		Instruction[] fTargets;
		int fOldPc;				// in the code as read, -1 for inserted code
		int fPc;				// in the code as laid out last

		// targets while decoding
		int fTargetPc;
		int fDefaultPc;
		int[] fTargetPcs;

		int getOperand()
		{
			// Big-endian u2 after the opcode, used here as a constant pool index.
			return readUnsignedShort(fBytes, 1);
		}

		void setOperand(int cpi)
		{
			fBytes[1] = (byte) (cpi >> 8);
			fBytes[2] = (byte) cpi;
		}

		private boolean isUnconditional()
		{
			return fOpcode == op_goto || fOpcode == op_jsr;
		}

		/**
		 * Needs the pc because switch padding depends on it; a tableswitch at pc 6 with three
		 * targets takes 1 + 1 + 12 + 12 = 26 bytes.
		 */
		int size(int pc)
		{
			if (fOpcode == -1)
				return 0;
			if (fTarget != null)
			{
				if (!fWide)
					return 3;
				// A wide conditional takes 8 bytes: three for the inverted branch and five for the
				// goto_w.
				return isUnconditional() ? 5 : 8;
			}
			if (fTargets != null)
			{
				int pad = 3 - (pc % 4);
				if (fOpcode == op_tableswitch)
					return 1 + pad + 12 + 4 * fTargets.length;
				return 1 + pad + 8 + 8 * fTargets.length;
			}
			return fBytes.length;
		}

		void write(DataOutputStream out) throws IOException
		{
			if (fOpcode == -1)
				return;
			if (fTarget != null)
			{
				int offset = fTarget.fPc - fPc;
				if (!fWide)
				{
					out.writeByte(fOpcode);
					out.writeShort(offset);
				}
				else if (isUnconditional())
				{
					out.writeByte(fOpcode == op_goto ? op_goto_w : op_jsr_w);
					out.writeInt(offset);
				}
				else
				{
					// the inverted condition jumps over a goto_w to the target
					int inverse = (fOpcode == op_ifnull || fOpcode == op_ifnonnull)
							? (fOpcode ^ 1) : (((fOpcode - op_ifeq) ^ 1) + op_ifeq);
					// Conditionals pair with their opposites as adjacent opcodes: from op_ifeq on,
					// ifeq with ifne, iflt with ifge and so on, and ifnull with ifnonnull by
					// flipping the low bit.
					out.writeByte(inverse);
					// Offset 8 skips the 3 bytes of the inverted branch and the 5 bytes of the
					// goto_w.
					out.writeShort(8);
					out.writeByte(op_goto_w);
					// The goto_w sits 3 bytes after this pc, so its offset is three less; a target
					// 40000 bytes ahead gives 39997.
					out.writeInt(offset - 3);
				}
			}
			else if (fTargets != null)
			{
				out.writeByte(fOpcode);
				// The pad count, 3 - pc % 4, matches size, so the operands begin on a four-byte
				// boundary.
				for (int i = 3 - (fPc % 4); i > 0; i--)
					out.writeByte(0);
				out.writeInt(fDefault.fPc - fPc);
				if (fOpcode == op_tableswitch)
				{
					out.writeInt(fLow);
					// high is derived from low and the target count, which insertion never
					// changes.
					out.writeInt(fLow + fTargets.length - 1);
					for (int i = 0; i < fTargets.length; i++)
						out.writeInt(fTargets[i].fPc - fPc);
				}
				else
				{
					out.writeInt(fTargets.length);
					for (int i = 0; i < fTargets.length; i++)
					{
						out.writeInt(fKeys[i]);
						out.writeInt(fTargets[i].fPc - fPc);
					}
				}
			}
			else
				out.write(fBytes);
		}
	}

	/**
	 * One exception table entry held as instruction references; fEnd is exclusive and may be the
	 * end marker.
	 */
	private static final class Handler
	{
		Instruction fStart;
		Instruction fEnd;
		Instruction fHandler;
		/**
		 * Pool index of the caught class, or 0 for a range that catches everything.
		 */
		final int fCatchType;

		Handler(Instruction start, Instruction end, Instruction handler, int catchType)
		{
			fStart = start;
			fEnd = end;
			fHandler = handler;
			fCatchType = catchType;
		}
	}

	/**
	 * A line number entry whose pc follows fStart through every layout.
	 */
	private static final class LineEntry
	{
		Instruction fStart;
		int fLine;
	}

	/**
	 * A local variable table entry whose range runs from fStart up to but not including fEnd, with
	 * its pool indices and slot kept as read.
	 */
	private static final class VariableEntry
	{
		Instruction fStart;
		Instruction fEnd;
		int fCPI_name;
		int fCPI_descriptor;
		int fIndex;
	}
}
