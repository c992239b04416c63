/*
 * Parses the raw bytes of an annotations attribute into a list of DGAnnotation objects, then
 * answers lookups over that list. The data starts with a two-byte count, followed by that many
 * annotations. Each annotation is read in turn from the same stream, so each one must consume
 * exactly its own bytes. Both containsAnnotation and getPossibleKeys work on each annotation's
 * dotted class name.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runtime annotation attribute holding the annotations parsed from the
 *  attribute data.
 */
public class DGRuntimeAnnotationAttribute extends DGAttribute implements IAnnotationAttribute {

	private List fAnnotationList;
	DGConstantPool fConstantPool;

	public DGRuntimeAnnotationAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) throws IOException {
		super(nameIndex, name, data);
		
		// The pool and the list must be set before loadData, because parsing resolves names
		// through the pool and appends to the list.
		fConstantPool = constantPool;
		fAnnotationList = new ArrayList();
		
		loadData(data);
	}

	public void loadData(byte[] data) throws IOException {
		DataInputStream input = null;
		try {
			input = new DataInputStream(new ByteArrayInputStream(data));
			loadData(input);
			
		} finally {
			// The stream is closed even when DGAnnotation throws partway through, so annotations
			// parsed before the failure stay in the list.
			if (input != null) {
				input.close();
			}
		}
	}
	
	public int getNumberOfAnnotations() {
		return fAnnotationList.size();
	}
	
	private void loadData(DataInputStream input)
		throws IOException
	{
			short numberOfAnnotations = input.readShort();
			for (short i = 0; i < numberOfAnnotations; i++) {
				DGAnnotation annotation = new DGAnnotation(input, fConstantPool);
				fAnnotationList.add(annotation);
			}
	}
	
	/** Checks to see if the annotation class matches the name given.
	 *  Note: It does not take into account inheritance.
	 */
	public boolean containsAnnotation(IClassName annotationName)
	{
		for (int i=0; i<fAnnotationList.size(); i++) {
			DGAnnotation annotation = (DGAnnotation) fAnnotationList.get(i);
			// This compares the dotted name that DGAnnotation derives from the type string; for
			// example, "Lcom/x/A;" becomes "com.x.A".
			if (annotation.getAnnotationClassName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
				return true;
		}
			
		return false;
	}
	
	public boolean isInvisible() {
		// This returns true only for this exact attribute name; any other name yields false.
		if (getName().equals("RuntimeInvisibleAnnotations"))
			return true;
			
		return false;
	}

	/** Returns the possible keys for finding annotation options, one for
	 *  each annotation in this attribute.
	 */
	public String[] getPossibleKeys() {
		String[] result = new String[fAnnotationList.size()];
		
		for (int i=0; i<fAnnotationList.size(); i++) {
			DGAnnotation annotation = (DGAnnotation) fAnnotationList.get(i);
			String fAnnotationClassName = annotation.getAnnotationClassName();
			// Keys keep list order, so result[i] belongs to the i-th parsed annotation.
			result[i] = CompilerSettingsUtility.getKeyFromString(fAnnotationClassName);
		}
		
		return result;
	}
		
}
