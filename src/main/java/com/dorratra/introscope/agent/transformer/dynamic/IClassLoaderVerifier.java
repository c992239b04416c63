/*
 * Declares a single yes-or-no check on a class loader.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Says whether classes of a class loader may be redefined.
 */
public interface IClassLoaderVerifier
{
	public boolean verify(ClassLoader loader);
}
