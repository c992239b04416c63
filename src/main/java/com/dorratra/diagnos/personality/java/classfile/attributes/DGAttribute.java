package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGAnnotationDefaultAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGRuntimeAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGRuntimeParameterAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class File Attribute.
 */
public class DGAttribute
{
	/**
	 * Constant pool index of the attribute's name. Subclasses may set it later, and
	 * adjustConstantPoolIndices shifts it when pool entries are inserted.
	 */
	protected int fCPI_name;
	protected byte[] fAttribData;
	
	private String fName;

	/**
	 * Constructor for classes creating attributes with names. 
	 * @param nameIndex The name index for the attribute.
	 * @param name The name of the attribute.
	 * @param data The raw data associated with the attribute.
	 */
	protected DGAttribute(int nameIndex, String name, byte[] data)
	{
		fCPI_name = nameIndex;
		fAttribData = data;
		fName = name;
	}
	
	
	/**
	 * Attribute factory, parses generic attribute information.
	 * @param constantPool The constant pool associated with the attribute.
	 * @param in The input stream from the class file.
	 * @param log The compiler log to report errors on.
	 * @throws DGClassLoadingException If a class loading error occurs.
	 * @throws IOException If an I/O error occurs.
	 */
	public static DGAttribute createAttribute(DGConstantPool constantPool, DataInputStream in, ICompilerLog log)
												throws DGClassLoadingException, IOException
	{
		/* Extract the attribute name. */
		DGAttribute attribute = null;
		
		// The layout is a u2 name index, a u4 length and then exactly that many bytes. The whole
		// body is buffered before dispatch, so a subclass that parses only part of it cannot leave
		// the stream misaligned for the next attribute.
		int cpi_name = in.readUnsignedShort();
		
		/* The name must be a UTF constant. */
		constantPool.validateType(cpi_name, 1);
		
		String attributeName = constantPool.getUtf(cpi_name);
		
		/* Extract the attribute length. */
		int dataSize = in.readInt();
		
		/* Read in the attribute data. */
		byte[] data = new byte[dataSize];
		// readFully throws EOFException if the stream ends before dataSize bytes arrive.
		in.readFully(data);
		
		// Dispatch matches the exact, case-sensitive name. Any name not listed keeps its raw bytes
		// and is written back unchanged.
		if (attributeName.equals("Code"))
		{
			attribute = new DGCode(constantPool, cpi_name, attributeName, data, log);
		}
		else if (attributeName.equals(DGExceptionsAttribute.kExceptionsAttributeName))
		{
			attribute = new DGExceptionsAttribute(constantPool, cpi_name, attributeName, data);
		}
		else if (attributeName.equals(DGLineNumberTable.kLineNumberTableName))
		{	
			attribute = new DGLineNumberTable(cpi_name, attributeName, data);
		}
		else if (attributeName.equals(DGWilyAttribute.kWilyAttributeName))
		{
			attribute = new DGWilyAttribute(constantPool, cpi_name, attributeName, data);
		}
		else if (attributeName.equals("RuntimeVisibleAnnotations"))
		{
			attribute = new DGRuntimeAnnotationAttribute(constantPool, cpi_name, attributeName, data);
		}
		else if (attributeName.equals("RuntimeInvisibleAnnotations"))
		{
			attribute = new DGRuntimeAnnotationAttribute(constantPool, cpi_name, attributeName, data);				
		}
		else if (attributeName.equals("RuntimeVisibleParameterAnnotations"))
		{
			attribute = new DGRuntimeParameterAnnotationAttribute(constantPool, cpi_name, attributeName, data);
		}
		else if (attributeName.equals("RuntimeInvisibleParameterAnnotations"))
		{
			attribute = new DGRuntimeParameterAnnotationAttribute(constantPool, cpi_name, attributeName, data);
		}
		else if (attributeName.equals("AnnotationDefault"))
		{
			attribute = new DGAnnotationDefaultAttribute(constantPool, cpi_name, attributeName, data);
		}
		else
		{
			/* This attribute is not used in DG yet. */
			attribute = new DGAttribute(cpi_name, attributeName, data);
		}
		
		return attribute;
	}


	/**
	 * Adjust constant pool indices based on a constant pool entry's location.
	 * @param entryIndex The index of the constant pool entry.
	 * @param increment The ammount to adjust the constant pool entry indices greater than entryIndex
	 * by.
	 * @throws DGClassModificationException If a class file modification error occurs.
	 */
	public void adjustConstantPoolIndices(int entryIndex, int increment) throws DGClassModificationException
	{
		// Only indices strictly greater than entryIndex move. With entryIndex 10 and increment 1,
		// a name at 12 becomes 13 and a name at 10 stays.
		if (fCPI_name > entryIndex)
		{
			fCPI_name += increment;
		}
		
		/* No other indices to adjust. */
	}


	/**
	 * Public interface to write out the attribute to a stream.
	 * @param out The stream to write the attribute into.
	 * @throws IOException If an I/O error occurs.
	 */
	public void write(DataOutputStream out) throws IOException
	{
		// Written in the same u2, u4, bytes order it was read in. fAttribData must not be null by
		// this point.
		out.writeShort(fCPI_name);
		out.writeInt(fAttribData.length);
		out.write(fAttribData);
	}


	/**
	 * Public interface to compute an attribute's length.
	 * @return The compiled attribute's length.
	 */	
	public int getLength()
	{
		// For example, 10 data bytes give a length of 16.
		return fAttribData.length + 6;  // 6 - (2 name index + 4 length)
	}
	
	
	/**
	 * Obtain the attribute name.
	 * @return The attribute name.
	 */
	public String getName()
	{
		return fName;	
	}
}
