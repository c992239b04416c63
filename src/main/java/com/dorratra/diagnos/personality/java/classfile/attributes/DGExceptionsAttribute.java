package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Object for representing the Exceptions attribute. 
<pre>
	Exceptions_attribute {
		u2 attribute_name_index;      /* "Exceptions" 
		u4 attribute_length;
		u2 number_of_exceptions;      /* exceptions count 
		u2	exception_index_table[number_of_exceptions];
	}
</pre>
 */
public class DGExceptionsAttribute extends DGAttribute
{
	/**
	 * Magic name for the exceptions attribute.
	 */
	public static final String kExceptionsAttributeName = "Exceptions";
	
	/**
	 * Kept so that contains can resolve class names at lookup time.
	 */
	private DGConstantPool fConstantPool;
	private int[] fCPI_Exceptions;
	
	
	/**
	 * Default constructor, obtains all exception classes from Class attribute data.
	 * @param constantPool The constant pool associated with all of the class members.
	 * @param nameIndex The index of the name constant in the class write's constant pool.
	 * @param name The name of the attribute.
	 * @param data The raw data associated with the attribute.
	 * @throws IOException If the attribute data cannot be read.
	 */
    public DGExceptionsAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) throws IOException
    {
        super(nameIndex, name, data);
        
        fConstantPool = constantPool;
        
    	// The raw bytes stay in the base class and are what write emits. The parsed indices are
    	// used only for lookups.
    	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    	
    	int numExceptions = in.readUnsignedShort();
    	
    	fCPI_Exceptions = new int[numExceptions]; 
    	
    	for (int i = 0; i < numExceptions; ++i)
    	{
    		// Each entry is a u2 constant pool index naming a class.
    		fCPI_Exceptions[i] = in.readUnsignedShort();
    	}
    }
    
    /**
     * Determine if the named exception class is declared by this attribute.
     * @param exception The exception class name.
     * @return True if the exception is declared.
     */
    public boolean contains(String exception)
    {
    	for (int i = 0; i < fCPI_Exceptions.length; ++i)
    	{
    		// Compares exactly against the name the constant pool returns for that class entry.
    		if (fConstantPool.getClassName(fCPI_Exceptions[i]).equals(exception))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
}
