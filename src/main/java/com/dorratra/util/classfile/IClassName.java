package com.dorratra.util.classfile;

/**
 * The name of a class. Equal names have equal toString(), which is the container, package and
 * name string.
 */
public interface IClassName
{
	/** The form Class.forName and Class.getName use, such as a.b.C$D. */
	public String getReflectionFriendlyQualifiedNameString();

	/** The internal form, such as a/b/C$D. */
	public String getPackageAndNameString();

	/** The internal form preceded by the container, if the schema has one. */
	public String getContainerAndPackageAndNameString();

	/** The name without its package, such as C$D. */
	public String getNameString();
}
