/*
 * Contract for a method's name, optionally with its signature; ClassFileUtilities matches on the
 * bare name first, then on the signature if there is one.
 */
package com.dorratra.util.classfile;

/**
 * The name of a method, with or without its signature.
 */
public interface IMethodName
{
	public String getNameString();

	/** The name followed by the signature, such as run(I)V; the name alone when there is none. */
	public String getNameAndSignatureString();

	/** Null when the name was given without a signature. */
	public IMethodSignature getSignature();
}
