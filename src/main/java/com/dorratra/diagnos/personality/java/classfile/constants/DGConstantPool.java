/*
 * Holds a class file's constant pool as an indexed list and lets callers read it, query it, extend
 * it and write it back out. Entries are either parsed from a stream by the reading constructor or
 * appended by the add methods. Each add method returns the new entry's index, which is also its
 * position in the list. Slot 0 holds a placeholder, and every long or double entry is followed by
 * a second-slot filler, so list positions line up with class file indices. Hash tables keyed by
 * string content let the IfNecessary methods reuse an existing entry instead of appending a
 * duplicate, while the find methods scan the whole list.
 */
package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGClassConstants;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class DGConstantPool implements DGClassConstants
{
    private static final String kTooManyConstantPoolEntries = "Too many constant pool entries";
    
	/**
	 * Position i is constant pool index i. Element 0 is a plain Object, not a DGConstant, so every
	 * loop over entries starts at 1.
	 */
	private Vector fConstants;
	/**
	 * True only while a constructor runs; the public getters return null or 0 while it is set.
	 */
	private boolean fBuilding;

	// Constant caches
	private Hashtable fClassLookup = new Hashtable();
	/**
	 * Keyed by a StringList of class name, member name and type. Field, method and interface
	 * method references all share this one table.
	 */
	private Hashtable fMethodLookup = new Hashtable();
	/**
	 * Keyed by the string's text.
	 */
	private Hashtable fStringLookup = new Hashtable();
	/**
	 * Keyed by a StringList of name and type.
	 */
	private Hashtable fNameAndTypeLookup = new Hashtable();
	/**
	 * Keyed by the UTF8 text itself.
	 */
	private Hashtable fUTFLookup = new Hashtable();
    
	/**
	 * Reads the pool count followed by each entry. The count is one more than the highest index,
	 * so count 5 yields indices 1 through 4.
	 */
	public DGConstantPool(DataInputStream in) throws DGUnknownConstantTypeException, IOException
	{
		fBuilding = true;

		int count = in.readUnsignedShort();
		fConstants = new Vector(count);
		
		fConstants.addElement(new Object()); // For "zero" constant
	
		for (int i = 1; i < count; i++)
		{
			DGConstant constant = DGConstant.createConstant(this, i, in);
			safeAddConstant(constant);

			// Long and double entries occupy two indices. Skipping i and storing a filler keeps
			// list positions equal to indices; for example, a long read at 5 puts the filler at 6
			// and the next entry is read at 7.
			if ((constant.getTag() == kDouble) || (constant.getTag() == kLong))
			{
				i++;
				safeAddConstant(new DGSecondSlotConstant(this, i));
			}
		}

		fBuilding = false;
	}

	public DGConstantPool()
	{
		fBuilding = true;

		fConstants = new Vector(100);
		fConstants.addElement(new Object()); // For "zero" constant

		fBuilding = false;
	}

	/**
	 * write emits the size as a 16-bit count, so the size may not pass 0xFFFF (65535). At size
	 * 65534 one more entry is allowed; at 65535 the add is refused and nothing is appended.
	 */
	private void addConstant(DGConstant constant) throws DGClassModificationException
	{
	    // Constrain size
	    if ( fConstants.size() >= 0xFFFF )
	        throw new DGClassModificationException(kTooManyConstantPoolEntries, new SimpleLocalizableMessage("Diagnos_Exception_Too_Many_Constant_Pool_Entries"));

		safeAddConstant(constant); // Use the safe routine
	}

	/**
	 * Appends without the size check. The reading constructor uses it because its count came from
	 * an unsigned short and already fits.
	 */
	private void safeAddConstant(DGConstant constant)
	{
		fConstants.addElement(constant);
	}

	private int getNumConstants() { return fConstants.size(); }

	private DGConstant getConstantAt(int index) { return (DGConstant) fConstants.elementAt(index); }

	/**
	 * Asks each real entry to check itself; reference entries, for instance, check the tags of the
	 * entries they point at.
	 */
	public void validate() throws DGClassLoadingException
	{
		int size = getNumConstants();
		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);
			constant.validate();
		}
	}

	/**
	 * Throws when the index falls outside 1 to size-1, or when the entry there has a different
	 * tag.
	 */
	public void validateType(int index, int tag) throws DGClassLoadingException
	{
		if ((index < 1) || (index >= getNumConstants()))
		{
			throw new DGInvalidConstantPoolIndexException(index);
		}

		DGConstant constant = getConstantAt(index);
		if (constant.getTag() != tag)
		{
			throw new DGInvalidConstantPoolTypeException(index);
		}
	}

	public void disassemble(PrintStream ps)
	{
		int size = getNumConstants();
		// The printed count includes the placeholder slot, so it is one more than the number of
		// lines that follow.
		ps.println("Constant Pool Entries = " + size);
		ps.println();

		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);
			ps.println(constant);
		}
	}

	public void write(DataOutputStream out) throws IOException
	{
		int count = getNumConstants();
		// Writing the list size, placeholder included, matches the class file convention; three
		// entries at 1 to 3 write a count of 4.
		out.writeShort(count);

		for (int i = 1; i < count; i++)
		{
			DGConstant constant = getConstantAt(i);
			constant.write(out);
		}
	}

	/**
	 * A later entry with the same key replaces the earlier one in its table. Tags not listed here,
	 * such as integers and longs, are not cached.
	 */
	void addToLookup(int tag, DGConstant constant)
	{
		//
		// Place the constant into the various hash table lookups
		// so that users don't have to keep walking the tables.
		//
		switch (tag)
		{
			case kUtf8:
				DGUtf8Constant utfConstant = (DGUtf8Constant) constant;
				fUTFLookup.put(utfConstant.getString(), constant);
				break;

			case kFieldRef:
			case kMethodRef:
			case kInterfaceMethodRef:
				DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant) constant;
				// The key is built from the resolved strings, so a lookup made with plain class,
				// name and type strings finds this entry.
				fMethodLookup.put(new StringList(methodConstant.getClassName(), methodConstant.getName(), methodConstant.getType()), constant);
				break;

			case kString:
				DGStringConstant stringConstant = (DGStringConstant) constant;
				fStringLookup.put(stringConstant.getString(), constant);
				break;

			case kClass:
				DGClassConstant classConstant = (DGClassConstant) constant;
				fClassLookup.put(classConstant.getClassNameString(), constant);
				break;

			case kNameAndType:
				DGNameAndTypeConstant nameAndTypeConstant = (DGNameAndTypeConstant) constant;
				fNameAndTypeLookup.put(new StringList(nameAndTypeConstant.getName(), nameAndTypeConstant.getType()), constant);
				break;

			default:
				break;
		}
	}

	/**
	 * Always appends a new UTF8 entry and a new String entry, even if equal ones already exist.
	 */
	public int addString(String str) throws DGClassModificationException
	{
		return addString(addUtf(str));
	}

	public int addString(int cpiUtf) throws DGClassModificationException
	{
		// The index is read before the append, and addConstant appends at the end, so it becomes
		// the new entry's position. If addConstant throws, nothing is added and the lookup is
		// skipped.
		int index = getNumConstants();
		DGStringConstant c = new DGStringConstant(this, index, cpiUtf);
		addConstant(c);
		addToLookup(kString, c);

		return index;
	}

	/**
	 * Reuses a String entry with the same text if there is one; otherwise it reuses or creates the
	 * UTF8 entry and then appends a String pointing at it.
	 */
	public int addStringIfNecessary(String str) throws DGClassModificationException
	{
		DGStringConstant stringConstant = (DGStringConstant) fStringLookup.get(str);
		if (stringConstant == null)
		{
			// Not found, so we add it.
			int strCPI = addUtfIfNecessary(str);
			return addString(strCPI);
		}
		else
		{
			// Return the address of existing entry
			return stringConstant.getIndex();
		}
	}

	/**
	 * Returns the index of the cached UTF8 entry with this exact text, or appends a new one.
	 */
	public int addUtfIfNecessary(String utfString) throws DGClassModificationException
	{
		DGUtf8Constant utfConstant = (DGUtf8Constant) fUTFLookup.get(utfString);
		if (utfConstant == null)
		{
			// Not found, so we add it.
			return addUtf(utfString);
		}
		else
		{
			// Return the address of existing entry
			return utfConstant.getIndex();
		}
	}

	public int addUtf(String utfString) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGUtf8Constant c = new DGUtf8Constant(this, index, utfString);
		addConstant(c);
		addToLookup(kUtf8, c);

		return index;
	}

	/**
	 * Converts a dotted name to internal form. For example, "java.lang.String[]" becomes
	 * "[Ljava/lang/String;" and "java.lang.String" becomes "java/lang/String". Names without a
	 * dot, such as "int[]", pass through unchanged. Applying it twice gives the same result as
	 * once, since a converted name has no dots left.
	 */
	private String fixClassName(String orig)
	{
		// special case for arrays of class names
		boolean isArray = orig.endsWith("[]");
		boolean isObject = (orig.indexOf('.') > 0);
		
		if (isArray && isObject)
		{
			int len = orig.length();
			return "[L" + orig.replace('.', '/').substring(0, len-2) + ";";
		}
		
		// otherwise, modify all '.' to '/'
	    if (isObject)
    		return orig.replace('.', '/');
	    
	    // else, just use it
	    return orig;
	}
	
	public int addClassReferenceIfNecessary(String className) throws DGClassModificationException
	{
		// special case for arrays of class names
	    className = fixClassName(className);
	    
		DGClassConstant classConstant = (DGClassConstant) fClassLookup.get(className);
		if (classConstant == null)
		{
			// Not found, so we add it.
			return addClassReference(className);
		}
		else
		{
			// Return the address of existing entry
			return classConstant.getIndex();
		}
	}

	/**
	 * Always appends a UTF8 entry and then a class entry, so the class entry's index is the UTF8
	 * index plus one.
	 */
	public int addClassReference(String className) throws DGClassModificationException
	{
		className = fixClassName(className);

		int cpiClassName = addUtf(className);
		int index = getNumConstants();
		DGClassConstant c = new DGClassConstant(this, index, cpiClassName);
		addConstant(c);
		addToLookup(kClass, c);

		return index;
	}

	public int addMethodReferenceIfNecessary(String className, String methodName, String methodType) throws DGClassModificationException
	{
		className = fixClassName(className);
		
		// The name is converted first because stored references resolve to internal-form class
		// names.
		DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant) fMethodLookup.get(new StringList(className,methodName,methodType));
		if (methodConstant == null)
		{
			// Not found, so we add it.
			int cpiClass = addClassReferenceIfNecessary(className);
			int cpiNameAndType = addNameAndTypeIfNecessary(methodName, methodType);
			return addMethodReference(cpiClass, cpiNameAndType);
		}
		else
		{
			// Return the address of existing entry
			return methodConstant.getIndex();
		}
	}

	/**
	 * The two indices are not checked here; validate later confirms they point at a class entry
	 * and a name-and-type entry.
	 */
	public int addMethodReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, kMethodRef, index, cpiClass, cpiNameAndType);
		addConstant(c);
		addToLookup(kMethodRef, c);

		return index;
	}

	public int addInterfaceMethodReferenceIfNecessary(String interfaceName, String methodName, String methodType) throws DGClassModificationException
	{
		interfaceName = fixClassName(interfaceName);
		
		// Interface method references share the method table, so an existing method reference with
		// the same class, name and type is returned as a hit.
		DGFieldMethodRefConstant methodConstant = (DGFieldMethodRefConstant) fMethodLookup.get(new StringList(interfaceName,methodName,methodType));
		if (methodConstant == null)
		{
			// Not found, so we add it.
			int cpiClass = addClassReferenceIfNecessary(interfaceName);
			int cpiNameAndType = addNameAndTypeIfNecessary(methodName, methodType);
			return addInterfaceMethodReference(cpiClass, cpiNameAndType);
		}
		else
		{
			// Return the address of existing entry
			return methodConstant.getIndex();
		}
	}

	public int addInterfaceMethodReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, kInterfaceMethodRef, index, cpiClass, cpiNameAndType);
		addConstant(c);
		addToLookup(kInterfaceMethodRef, c);

		return index;
	}

	/**
	 * Appends without reuse. Starting at size 10, it adds the class UTF8 at 10, the class at 11,
	 * the name at 12, the type at 13, the name-and-type at 14 and the method reference at 15, and
	 * returns 15.
	 */
	public int addMethodReference(String className, String methodName, String methodType) throws DGClassModificationException
	{
		className = fixClassName(className);
		
		int cpiClass = addClassReference(className);
		int cpiNameAndType = addNameAndType(methodName, methodType);

		return addMethodReference(cpiClass, cpiNameAndType);
	}

	/**
	 * Builds a kFieldRef entry from indices the caller already holds.
	 */
	public int addFieldReference(int cpiClass, int cpiNameAndType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGFieldMethodRefConstant c = new DGFieldMethodRefConstant(this, kFieldRef, index, cpiClass, cpiNameAndType);
		addConstant(c);

		return index;
	}

	/**
	 * Reuses a matching name-and-type entry; on a miss it reuses or creates the two UTF8 entries
	 * before appending.
	 */
	public int addNameAndTypeIfNecessary(String name, String type) throws DGClassModificationException
	{
		DGNameAndTypeConstant nameAndTypeConstant = (DGNameAndTypeConstant) fNameAndTypeLookup.get(new StringList(name,type));
		if (nameAndTypeConstant == null)
		{
			// Not found, so we add it.
			int cpiName = addUtfIfNecessary(name);
			int cpiType = addUtfIfNecessary(type);
			return addNameAndType(cpiName, cpiType);
		}
		else
		{
			// Return the address of existing entry
			return nameAndTypeConstant.getIndex();
		}
	}

	/**
	 * Always appends two new UTF8 entries and then the name-and-type entry.
	 */
	public int addNameAndType(String name, String type) throws DGClassModificationException
	{
		int cpiName = addUtf(name);
		int cpiType = addUtf(type);

		return addNameAndType(cpiName, cpiType);
	}

	public int addNameAndType(int cpiName, int cpiType) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGNameAndTypeConstant c = new DGNameAndTypeConstant(this, index, cpiName, cpiType);
		addConstant(c);
		addToLookup(kNameAndType, c);

		return index;
	}

	/**
	 * No lookup is done, so equal integer values each get their own entry.
	 */
	public int addInteger(int constantValue) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGIntegerConstant c = new DGIntegerConstant(this, index, constantValue);
		addConstant(c);

		return index;
	}

	public int addLong(long constantValue) throws DGClassModificationException
	{
		int index = getNumConstants();
		DGLongConstant c = new DGLongConstant(this, index, constantValue);
		addConstant(c);
		// The filler's index is the long's index plus one, since the long was just appended. The
		// long's own index is returned.
		addConstant(new DGSecondSlotConstant(this, getNumConstants()));

		return index;
	}

	/**
	 * Scans every entry and collects each field, method or interface method reference whose class,
	 * name and type all match. The array is empty when nothing matches.
	 */
	public DGFieldMethodRefConstant[] findFieldMethodReferences(String className, String memberName, String memberType)
	{
		className = fixClassName(className);
		
		Vector matches = new Vector();

		// Walk the whole pool and match each entry.
		int size = getNumConstants();
		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);

			switch (constant.getTag())
			{
				case kMethodRef:
				case kInterfaceMethodRef:
				case kFieldRef:
					DGFieldMethodRefConstant member = (DGFieldMethodRefConstant) constant;

					String cName = member.getClassName();
					String mName = member.getName();
					String mType = member.getType();

					// Check for match in all respects
					if (cName.equals(className) && mName.equals(memberName) && mType.equals(memberType))
					{
						matches.addElement(member);
					}
					break;

				default:
					break;
			}
		}

		// Place whatever was found into a returnable array
		DGFieldMethodRefConstant[] results = new DGFieldMethodRefConstant[matches.size()];
		matches.copyInto(results);
		
		return results;
	}

	/**
	 * Returns the first class entry with this name. Zero means not found, because index 0 never
	 * holds a real entry.
	 */
	public int findClassReference(String className)
	{
		className = fixClassName(className);
		
		// Walk the whole pool and match each entry.
		int size = getNumConstants();
		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);

			switch (constant.getTag())
			{
				case kClass:
					DGClassConstant c = (DGClassConstant) constant;

					String cName = c.getClassNameString();

					// Check for match in all respects
					if (cName.equals(className))
					{
						return c.getIndex();
					}
					break;

				default:
					break;
			}
		}

		// Nothing was found, so signal it by returning zero
		return 0;
	}

	/**
	 * Compares the exact text with no class-name conversion; returns 0 when there is no match.
	 */
	public int findUTFIndex(String utfString)
	{
		// Walk the whole pool and match each entry.
		int size = getNumConstants();
		for (int i = 1; i < size; i++)
		{
			DGConstant constant = getConstantAt(i);

			switch (constant.getTag())
			{
				case kUtf8:
					DGUtf8Constant c = (DGUtf8Constant) constant;
					if (c.getString().equals(utfString))
					{
						return c.getIndex();
					}
					break;

				default:
					break;
			}
		}

		// Nothing was found, so signal it by returning zero
		return 0;
	}

	/**
	 * The field, method and interface accessors all share the same helpers, and none of them
	 * checks the entry's tag.
	 */
	public String getFieldClass(int cpi)
	{
		return getFieldMethodRefClass(cpi);
	}

	public String getFieldName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}

	public String getFieldType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}

	public String getMethodClass(int cpi)
	{
		return getFieldMethodRefClass(cpi);
	}

	public String getMethodName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}

	public String getMethodType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}

	public String getInterfaceMethodClass(int cpi)
	{
		return getFieldMethodRefClass(cpi);
	}

	public String getInterfaceMethodName(int cpi)
	{
		return getFieldMethodRefName(cpi);
	}

	public String getInterfaceMethodType(int cpi)
	{
		return getFieldMethodRefType(cpi);
	}

	private String getFieldMethodRefClass(int cpi)
	{
		if (fBuilding) return null;

		// A ClassCastException follows if the index does not hold a reference entry.
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant) getConstantAt(cpi);
		return constant.getClassName();
	}

	private String getFieldMethodRefName(int cpi)
	{
		if (fBuilding) return null;

		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant) getConstantAt(cpi);
		return constant.getName();
	}

	private String getFieldMethodRefType(int cpi)
	{
		if (fBuilding) return null;

		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant) getConstantAt(cpi);
		return constant.getType();
	}

	public int getInteger(int constantPoolIndex)
	{
		// Returns 0 during construction; outside it, the entry must be an integer entry or the
		// cast fails.
		if (fBuilding) return 0;

		DGIntegerConstant constant = (DGIntegerConstant) getConstantAt(constantPoolIndex);
		return constant.getInt();
	}

	public float getFloat(int constantPoolIndex)
	{
		if (fBuilding) return 0;

		DGFloatConstant constant = (DGFloatConstant) getConstantAt(constantPoolIndex);
		return constant.getFloat();
	}

	public long getLong(int constantPoolIndex)
	{
		if (fBuilding) return 0;

		DGLongConstant constant = (DGLongConstant) getConstantAt(constantPoolIndex);
		return constant.getLong();
	}

	public double getDouble(int constantPoolIndex)
	{
		if (fBuilding) return 0;

		DGDoubleConstant constant = (DGDoubleConstant) getConstantAt(constantPoolIndex);
		return constant.getDouble();
	}

	public String getString(int constantPoolIndex)
	{
		if (fBuilding) return null;

		DGStringConstant constant = (DGStringConstant) getConstantAt(constantPoolIndex);
		return constant.getString();
	}

	public String getUtf(int constantPoolIndex)
	{
		if (fBuilding) return null;

		DGUtf8Constant constant = (DGUtf8Constant) getConstantAt(constantPoolIndex);
		return constant.getString();
	}

	/**
	 * Gives the name of a name-and-type entry or the text of a String entry; any other kind of
	 * entry yields null.
	 */
	public String getName(int constantPoolIndex)
	{
		String result = null;
		
		if (fBuilding) return null;

		DGConstant dgConstant = getConstantAt(constantPoolIndex);
		if (dgConstant instanceof DGNameAndTypeConstant)
		{
			result = ((DGNameAndTypeConstant) dgConstant).getName();
		}
		else if (dgConstant instanceof DGStringConstant)
		{
			result = ((DGStringConstant) dgConstant).getString();
		}
		
		return result;
	}

	public DGConstant getConstant(int constantPoolIndex)
	{
		if (fBuilding) return null;

		DGConstant constant = getConstantAt(constantPoolIndex);
		return constant;
	}

	public String getType(int constantPoolIndex)
	{
		if (fBuilding) return null;

		DGNameAndTypeConstant constant = (DGNameAndTypeConstant) getConstantAt(constantPoolIndex);
		return constant.getType();
	}

	public String getClassName(int constantPoolIndex)
	{
		if (fBuilding) return null;

		DGClassConstant constant = (DGClassConstant) getConstantAt(constantPoolIndex);
		return constant.getClassNameString();
	}

	/**
	 * True only for a call to "<init>" on a class other than the named superclass. With superclass
	 * A, a call to A.<init> gives false and a call to B.<init> gives true.
	 */
	public boolean isConstructorCall(int cpiMethod, int cpiSuperClass)
	{
		DGFieldMethodRefConstant constant = (DGFieldMethodRefConstant) getConstantAt(cpiMethod);

		String superClassName = getClassName(cpiSuperClass);
		boolean isSuper = constant.getClassName().equals(superClassName);
		boolean isInit = constant.getName().equals("<init>");

		// It's a constructor call if it isn't calling the superclass ctor
		// but it is calling a constructor.
		return ((isInit && !isSuper));
	}

	// KEYS for lookup tables
	
	private class StringList
	{
		/**
		 * Order matters: equals compares elements position by position. Every element must be
		 * non-null, because hashCode and equals call methods on each one.
		 */
		private Vector fList = new Vector();
		
		public StringList()
		{
		}
		
		public StringList(String str1, String str2)
		{
			this();
			
			addString(str1);
			addString(str2);
		}
		
		public StringList(String str1, String str2, String str3)
		{
			this();
			
			addString(str1);
			addString(str2);
			addString(str3);
		}
		
		private void addString(String str)
		{
			fList.addElement(str);
		}
		
		public int size()
		{
			return fList.size();
		}
		
		public String stringAt(int index)
		{
			return (String)fList.elementAt(index);
		}
		
		/**
		 * Sums the element hashes. Equal lists have equal elements in the same order, so they
		 * produce equal sums, as Hashtable requires.
		 */
		public int hashCode()
		{
			int result = 0;
			
			int count = size();
			for (int i = 0; i < count; i++)
			{
				result = result + stringAt(i).hashCode();
			}
			
			return result;
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof StringList)
			{
				StringList list = (StringList)obj;
				int count = size();
				
				if (count == list.size())
				{
					for (int i = 0; i < count; i++)
					{
						if (!stringAt(i).equals(list.stringAt(i)))
							return false;
					}
					
					// If we come here, it's equivalent
					return true;
				}
			}
			
			// Otherwise we're not equal
			return false;
		}
	}
}
