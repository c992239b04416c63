package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Container for all of a class write's attributes.
 */
public class DGAttributes
{
    private static final int kDefaultAttributeCount = 3;
	private DGConstantPool fConstantPool;
	private Vector fAttributes;
	private String fInstrumentationInfo;
	
	// Special attributes discovered during construction
	private int fWilyIndex = -1;
	/**
	 * These indices point into fAttributes and stay valid only while elements are appended, never
	 * removed or reordered.
	 */
	private int fCodeIndex = -1;
	private int fExceptionsIndex = -1;
	private boolean fContainsAnnotations;
	
    
	/**
	 * Constructor for class member attributes.
	 * @param constantPool The class file constant pool. (Used
	 * to add UTF constants.)
	 */
    public DGAttributes(DGConstantPool constantPool)
    {
    	fConstantPool = constantPool;
    	fAttributes = new Vector(kDefaultAttributeCount);
    	fInstrumentationInfo = null;
    }
    
    
    /**
     * Constructor to pull attribute information from a stream.
     * @param constantPool The constant pool associated with the attributes.
     * @param input The input stream to pull attribute information from.
     * @param log A compiler log to record warning messages.
     * @throws DGClassLoadingException If a class load error occurs.
     * @throws IOException If an I/O error occurs.
     */
    public DGAttributes(DGConstantPool constantPool, DataInputStream input, ICompilerLog log)
    															throws DGClassLoadingException, IOException
	{
		// Chaining first creates the empty Vector that addAttribute appends to.
		this(constantPool); // Initialize the other member data.
		
		// Read in the number of attributes.
		int attributeCount = input.readUnsignedShort();
    	
		// Read in each attribute.
		for (int i = 0; i < attributeCount; ++i)
    	{
    		// Each call consumes one whole attribute, so attributes are read back to back in file
    		// order.
    		DGAttribute attribute = DGAttribute.createAttribute(constantPool, input, log);
    		
    		addAttribute(attribute);
    	}
	}
    
	
	/**
	 * Obtain all of the attributes.
	 * @return All of the attributes.
	 */
	public List getAttributes()
	{
		// Returns the backing Vector itself, so a caller that removes or reorders entries changes
		// what the stored special indices point at.
		return fAttributes;
	}
	
	/**
	 * Determine if attribute is defined
	 * 
	 * @param name The attribute name to look for.
	 * @return true if it exists, false otherwise
	 */
	public boolean hasAttributeNamed(String name)
	{
		for (int i = 0; i < fAttributes.size(); ++i)
		{
			DGAttribute att = (DGAttribute)fAttributes.elementAt(i);
			if (att.getName().equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * Add an existing attribute to the list.
	 * @param attribute The attribute to add.
	 */
	public void addAttribute(DGAttribute attribute)
	{
		fAttributes.addElement(attribute);
		
		// Capture special attributes
		if (attribute.getName().equals(DGWilyAttribute.kWilyAttributeName))
		{
			// If a name occurs more than once, the index records the last occurrence.
			fWilyIndex = fAttributes.size() - 1;
		}
		else if (attribute.getName().equals("Code"))
		{	
			fCodeIndex = fAttributes.size() - 1;
		}
		else if (attribute.getName().equals(DGExceptionsAttribute.kExceptionsAttributeName))
		{	
			fExceptionsIndex = fAttributes.size() - 1;
		}
		else if (!fContainsAnnotations)
		{
			if ((attribute.getName().equals("RuntimeVisibleAnnotations")) ||
				(attribute.getName().equals("RuntimeInvisibleAnnotations")) ||
				(attribute.getName().equals("RuntimeVisibleParameterAnnotations")) ||
				(attribute.getName().equals("RuntimeInvisibleParameterAnnotations")) ||      
				(attribute.getName().equals("AnnotationDefault")))
			{
				fContainsAnnotations = true;
			}
		}
	}
	

	/**
	 * Write out attributes, in order, into an output stream.
	 * @param out The output stream to write the attributes to.
	 * @throws IOException If an I/O error occurs.
	 */	
	public void write(DataOutputStream out) throws IOException
	{
		int count = fAttributes.size();
		
		// The count comes before the attributes, matching the layout the stream constructor reads.
		out.writeShort(count);
		for (int i = 0; i < count; ++i)
		{
			DGAttribute attribute = (DGAttribute)fAttributes.elementAt(i);
			
			attribute.write(out);
		}
	}


	/**
	 * Determine if the attribute describing a class write was added properly.
	 * @return True if the attribute was added properly. False if the operation failed.
	 */
	public boolean hasWilyAttribute()
	{
		return (fWilyIndex >= 0);
	}


	/**
	 * Specify information about the current instrumentation, which will appear
	 * as a part of the identification attribute in the class file.
	 * @param instrumentationInfo The instrumentation description. The
	 * parameter is a localized string, so it can cannot be used to determine
	 * a machine readable transform that was applied with the transform.
	 */
	public void setInstrumentationInfo(String instrumentationInfo)
	{
		fInstrumentationInfo = instrumentationInfo;
	}
	 
	
	/**
	 * Add an identification attribute to a class write file.
	 * @throws DGClassModificationException If a class modification error occurs.
	 * @throws IOException If an I/O error occurs.
	 */
	public void addWilyAttribute() throws DGClassModificationException, IOException
	{
		// At most one identification attribute is added. A later call, or a class that already had
		// one, leaves the list unchanged. setInstrumentationInfo must run before this for its text
		// to be stored.
		if (fWilyIndex < 0)
		{
			DGAttribute attribute = new DGWilyAttribute(fConstantPool, fInstrumentationInfo);
		
			// Taken before the append, so it equals the new element's position.
			fWilyIndex = fAttributes.size();
			fAttributes.addElement(attribute);
		}
	}
	
	
	/**
	 * Obtain the attribute containing class file identification information.
	 * @return The class write's identification attribute.
	 */
	public DGWilyAttribute getWilyAttribute()
	{
		if (fWilyIndex >= 0)
		{
			// The cast holds because createAttribute builds a DGWilyAttribute for every attribute
			// with this name.
			return (DGWilyAttribute)fAttributes.elementAt(fWilyIndex);
		}
		
		return null;
	}
	
	
	/**
	 * Determine if the attribute describing a class write's code execution
	 * attributes was added properly.
	 * @return True if the attribute was added properly. False if the operation failed.
	 */
	public boolean hasCodeAttribute()
	{
		return (fCodeIndex >= 0);
	}

	/**
	 * Obtain the attribute containing code execution attributes.
	 * @return The class write's execution attributes.
	 */
	public DGCode getCodeAttribute()
	{
		if (fCodeIndex >= 0)
		{
			return (DGCode)fAttributes.elementAt(fCodeIndex);
		}
		
		return null;
	}


	/**
	 * Determine if the attribute describing a class write's exceptions.
	 * was added properly.
	 * @return True if the attribute was added properly. False if the operation failed.
	 */
	public boolean hasExceptionsAttribute()
	{
		return (fExceptionsIndex >= 0);
	}
	
	/**
	 * See if this has any runtime annotations
	 * @return true if there are runtime annotations
	 */
	public boolean hasAnnotations()
	{
		return fContainsAnnotations;
	}


	/**
	 * Obtain the attribute containing code excpetions.
	 * @return The class write's execution exceptions.
	 */
	public DGExceptionsAttribute getExceptionsAttribute()
	{
		if (fExceptionsIndex >= 0)
		{
			return (DGExceptionsAttribute)fAttributes.elementAt(fExceptionsIndex);
		}
		
		return null;
	}

	/**
	 * Returns the possible keys from any Annotation Attributes.
	 * @return String[]
	 */
	public String[] getPossibleKeys(){
		// With no annotations the result is an empty array, not null.
		String[] possibleKeys = new String[0];
		if (hasAnnotations()){
			for (Iterator fAttribsItr = getAttributes().iterator(); fAttribsItr.hasNext();){
				DGAttribute attribute = (DGAttribute)fAttribsItr.next();
				if (attribute instanceof IAnnotationAttribute){
					IAnnotationAttribute annotationAttribute = (IAnnotationAttribute)attribute;					
					// Only the first annotation attribute in list order supplies the keys.
					possibleKeys = annotationAttribute.getPossibleKeys();
					break;
				}
			}
		}
		
		return possibleKeys;
	}

}
