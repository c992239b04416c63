package com.dorratra.diagnos.personality.java.classfile;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttributes;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class describes field data for a class.
 */
class DGField
    implements DGClassConstants, Cloneable
{

	/*
		field_info type ===============================================================
		
			field_info {
			   u2 access_flags;
			   u2 name_index;  // CPI_Utf
			   u2 descriptor_index;
			   u2 attlength;
			   attribute_info[attlength];
			}
	*/

    protected int fAccessFlags; // set of flags (see above)
    /**
     * These are constant-pool indices, not strings. They only mean something together with
     * fConstantPool, the pool they were read from or added to.
     */
    protected int fCPI_name; /* CPI_Utf, with variable name */
    protected int fCPI_descriptor;
    

    protected DGAttributes fAttributes;
    protected DGConstantPool fConstantPool;
    
    protected final ICompilerLog fLog;

    /**
     * @param cp
     * @param fin
     * @param log
     * @throws DGClassLoadingException
     * @throws IOException
     */
    public DGField(DGConstantPool cp, DataInputStream fin, ICompilerLog log)
        throws DGClassLoadingException, IOException
    {
        fConstantPool = cp;
        fLog = log;

        // The read order follows the field_info layout above: flags, name index, descriptor index,
        // then attributes. Each u2 is read unsigned, so indices range from 0 to 65535.
        fAccessFlags = fin.readUnsignedShort();
        fCPI_name = fin.readUnsignedShort();
        fCPI_descriptor = fin.readUnsignedShort();
        fAttributes = new DGAttributes(fConstantPool, fin, log);
    }
    /**
     * An extend constructor for adding fields to a class
     * @param cp DGConstantPool
     * @param fieldName String
     * @param fieldDesc String
     * @param accessFlags int
     * @throws DGClassModificationException
     */
    public DGField(
        DGConstantPool cp, 
        String fieldName, 
        String fieldDesc,
        int accessFlags )
        throws DGClassModificationException

    {
        fConstantPool = cp;
        // Fields created through this constructor carry no log.
        fLog = null; 
        fAccessFlags = accessFlags;
        // Adding the name and descriptor to the pool makes the indices valid in the pool this
        // field is later written with.
        fCPI_name = fConstantPool.addUtf(fieldName);
        fCPI_descriptor = fConstantPool.addUtf(fieldDesc);
        fAttributes = new DGAttributes( cp );
    }
     
    /**
     * @return com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool
     */
    public DGConstantPool getConstantPool()
    {
        return fConstantPool;
    }

    public String getName()
    {
        return fConstantPool.getUtf(fCPI_name);
    }

    /**
     * @return com.dorratra.diagnos.personality.java.classfile.attributes.DGAttributes
     */
    public DGAttributes getAttributes()
    {
        return fAttributes;
    }

    public String getTypeDescriptor()
    {
        return fConstantPool.getUtf(fCPI_descriptor);
    }

    /**
     * @param out
     * @throws IOException
     */
    public void write(DataOutputStream out)
        throws IOException
    {
        // Writes in the same order the stream constructor reads, so a field that is read and then
        // written keeps its layout. writeShort keeps only the low 16 bits of each value.
        out.writeShort(fAccessFlags);
        out.writeShort(fCPI_name);
        out.writeShort(fCPI_descriptor);
        fAttributes.write(out);
    }

    /**
     * @return int
     */
    public int getAccessFlags()
    {
        return fAccessFlags;
    }

    /**
     * @return boolean
     */
    public boolean isStatic()
    {
        // Tests the ACC_STATIC bit from DGClassConstants.
        return (fAccessFlags & ACC_STATIC) != 0;
    }
}
