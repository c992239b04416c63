/*
 * One value class serves four name interfaces, tagged by the interface it was made for. The schema
 * policy builds it with the text already converted.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * A package or container name or prefix, held as the text class names are compared with. Parts
 * of different kinds are never equal.
 */
final class NamePart implements IPackageName, IPackagePrefix, IContainerName, IContainerPrefix
{
	private final Class fKind;
	private final String fText;

	NamePart(Class kind, String text)
	{
		fKind = kind;
		fText = text;
	}

	public boolean equals(Object obj)
	{
		// The kind is compared too, so a package a/b and a package prefix a/b differ. hashCode
		// uses only the text, which still gives equal parts equal hashes.
		return obj instanceof NamePart && fKind == ((NamePart) obj).fKind && fText.equals(((NamePart) obj).fText);
	}

	public int hashCode()
	{
		return fText.hashCode();
	}

	public String toString()
	{
		return fText;
	}
}
