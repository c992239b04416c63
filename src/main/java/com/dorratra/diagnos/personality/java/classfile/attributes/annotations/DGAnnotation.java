package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Contains information about an annotation on an element. It contains information
 *  about general annotation type information (<i>annotationType</i>), as well as the list
 *  of argument values to the annotation ({@link DGElementValuePairs}).
 */
public class DGAnnotation {

	private String fAnnotationType;
	private String fAnnotationClassName = "";
	private List fElementValuePairs;
	private DGConstantPool fConstantPool;

	public DGAnnotation(DataInputStream input, DGConstantPool constantPool)
		throws IOException
	{
		fConstantPool = constantPool;
		fElementValuePairs = new ArrayList();
		loadData(input);
	}

	private void loadData(DataInputStream input) throws IOException {
		// Reads a two-byte constant pool index for the type descriptor, then a two-byte pair
		// count. The stream must be positioned at the start of one annotation structure.
		short typeIndex = input.readShort();
		fAnnotationType = fConstantPool.getUtf(typeIndex);
		
		readClassName(fAnnotationType);
		
		short elementValuePairs = input.readShort();
		// Each pair reads its own bytes from the shared stream, so the pairs must be read in order
		// and completely before the next annotation starts.
		for (short i = 0; i < elementValuePairs; i++) {
			DGElementValuePairs elementValuePair = new DGElementValuePairs(input, fConstantPool);
			fElementValuePairs.add(elementValuePair);
		}
	}
	
	/**
	 * Turns a descriptor such as "Lcom/x/Foo;" into "com.x.Foo". Any type not starting with 'L'
	 * leaves the class name empty, so containsAnnotation never matches it against a non-empty
	 * name.
	 */
	private void readClassName(String classNameStr) {
		// If type is in compact form (use a ref to the java class), parse
		// out the fully qualified name. Otherwise the class name stays empty.
		String className = classNameStr;
		if (classNameStr.startsWith("L")) {
			className = classNameStr.substring(1).replace('/','.');
			className = className.substring(0, className.indexOf(';'));
			fAnnotationClassName = className;
		}
	}
	
	/** Returns the reflection friendly qualified name string of the
	 *  annotation class.
	 */
	public String getAnnotationClassName() {
		return fAnnotationClassName;
	}
	
	/** Returns the annotation type string.
	 */
	public String getAnnotationType() {
		return fAnnotationType;
	}
	
	/** Returns all of the annotation binding values.
	 */
	public DGElementValuePairs[] getElementValuePairs() {
		// Returns a new array on each call, so callers cannot change the internal list through it.
		return (DGElementValuePairs[]) fElementValuePairs.toArray(new DGElementValuePairs[0]);
	}
	
	/** Returns the number of value pairs. ie. the number of
	 *  arguments to the annotation.
	 */
	public int getElementValuePairsSize() {
		return fElementValuePairs.size();
	}

}
