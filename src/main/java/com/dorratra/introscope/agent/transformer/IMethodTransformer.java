package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Rewrites one method of a class.
 */
public interface IMethodTransformer extends ITransformer
{
	/**
	 * @return the new method bytes, or null to leave the method as it is
	 */
	public byte[] transform(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback)
		throws IllegalClassFormatException;
}
