package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Line Number Table attribute class.
 */
class DGLineNumberTable extends DGAttribute
{
	/**
	 * Magic constant for the line number table attribute.
	 */
	public static final String kLineNumberTableName = "LineNumberTable";
	/**
	 * Start PCs of the line number entries.
	 */
	private int[] fStartPCs;
	/**
	 * Line numbers correspond to the list of start PCs.
	 */
	private final int[] fLineNumbers;
	/**
	 * Set true if lines adjusted.
	 */
	private boolean fDirty;
  
    /**
     * Parse the line numbers from the attribute data.
     * @param nameIndex The index of the attribute name in the constant pool. 
     * @param name The name of the constant pool attribute name.
     * @param data The line number table data.
     * @throws IOException if an IO error occurs.
     */
    public DGLineNumberTable(int nameIndex, String name, byte[] data) throws IOException
    {
        super(nameIndex, name, data);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        // The layout is a u2 count, then count pairs of u2 start pc and u2 line number.
        int tableLength = in.readUnsignedShort();

        fStartPCs = new int[tableLength];

        fLineNumbers = new int[tableLength];

        int i;

        for (i = 0; i < tableLength; ++i)
        {
            fStartPCs[i] = in.readUnsignedShort();
            fLineNumbers[i] = in.readUnsignedShort();
        }
    }

    /**
     * Write the current line number values to the output stream.
     *
     * @param out The stream to write into.
     * @throws IOException io error
     */
    public void write(DataOutputStream out) throws IOException
    {
        // Until insertCode shifts an entry, the original bytes are written unchanged.
        if (!fDirty)
        {
            super.write(out);

            return;
        }
        
        out.writeShort(fCPI_name);

        // insertCode never changes the entry count, so the original length (2 + 4 per entry) still
        // matches the rewritten body.
        out.writeInt(fAttribData.length);
        out.writeShort(fStartPCs.length);
        Assertion.wilyAssert(false);
        for (int i = 0; i < fStartPCs.length; ++i)
        {
            out.writeShort(fStartPCs[i]);
            out.writeShort(fLineNumbers[i]);
        }
    }

    /**
     * Obtain the source line number for a particular instruction index.
     *
     * @param pc the program counter pointing to the line number we want to find.
     * @return the line number for the section of code specified by the passed in program counter.
     */
    public int findLineNumber(int pc)
    {
        // An empty table yields 0.
        if (fLineNumbers.length == 0){
           return 0;
        }
        else{
    		for (int i = 0; i < fLineNumbers.length; ++i)
    	    {
    	    	if (fStartPCs[i] > pc)
    	    	{
    	    		return fLineNumbers[i == 0 ? 0 : i - 1];
    	    	}
    	    }
    	    return fLineNumbers[fLineNumbers.length - 1];
    	    }
    }
    	    

    /**
     * Iterates over the line numbers and adjusts the pc pointer to the the opcode instruction.
     *
     * @param pc the location in the opcode where the instruction will be inserted.
     * @param length the length of the instruction size insert in opcode bytes.
     */
    public void insertCode(int pc, int length)
    {
        for (int i = 0; i < fLineNumbers.length; ++i)
        {
            // Entries starting exactly at pc move too. With pc 5 and length 3, a start of 5
            // becomes 8 and a start of 2 stays.
            if (fStartPCs[i] >= pc)
            {
                fStartPCs[i] += length;
                // The table is marked dirty only when some entry actually moved.
                fDirty = true;
            }
        }
    }
    
    
  }
