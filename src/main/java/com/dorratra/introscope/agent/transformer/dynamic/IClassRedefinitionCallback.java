/*
 * Declares the two outcomes reported for each class: redefined, or refused as an unsupported
 * operation, each with the bytes used.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import java.io.ByteArrayInputStream;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;

/**
 * Told of each class redefined, with the class file it was redefined from.
 */
public interface IClassRedefinitionCallback
{
	public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream stream);

	/**
	 * Called instead of executeOnRedefinition when the class could not be changed.
	 */
	public void executeOnUnsupportedOperation(UnsupportedDIOperationException exception, Class candidate, ByteArrayInputStream stream);
}
