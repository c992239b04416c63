/*
 * Contract giving a method's descriptor string, its return type and its parameter types by index.
 */
package com.dorratra.util.classfile;

public interface IMethodSignature
{
	public String getSignatureString();

	public ISlotSignature getReturnSlotSignature();

	public int getParameterCount();

	public ISlotSignature getParameterSignatureByIndex(int index);
}
